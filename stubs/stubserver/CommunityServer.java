package stubserver;

import com.sun.net.httpserver.HttpServer;

/**
 * Part of the stand-in server (see StubServer): TODO.
 */
class CommunityServer {

	static void register(HttpServer server) {
	}
}
