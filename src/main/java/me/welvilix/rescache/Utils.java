/*
 * Copies an input stream to an output stream in 4096-byte chunks until end of stream, closing
 * neither stream.
 */
package me.welvilix.rescache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] bytes = new byte[4096];
		int count;
		while ((count = is.read(bytes)) != -1) {
			os.write(bytes, 0, count);
		}
	}
}
