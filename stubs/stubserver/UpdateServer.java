package stubserver;

import com.sun.net.httpserver.HttpServer;

/**
 * Part of the stand-in server (see StubServer): TODO.
 */
class UpdateServer {

	static void register(HttpServer server) {
	}
}
