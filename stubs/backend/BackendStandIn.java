/*
 * Stand-in for the app's server, which can't be had here (and for the video-information server
 * that a page's dm_url names): serves the files of one folder over HTTP on this machine's loopback,
 * gzip-encoded when the request asks for gzip. Its shipped folder, data/, holds the plainest data
 * that lets the app start.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

public class BackendStandIn {
	private final HttpServer mServer;

	public BackendStandIn(final File folder, int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				send(exchange, Files.readAllBytes(file.toPath()));
			}
			exchange.close();
		});
		mServer.start();
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
		boolean gzip = accepted != null && accepted.contains("gzip");
		if (gzip) {
			exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		exchange.sendResponseHeaders(200, gzip ? 0 : body.length);
		try (OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public void stop() {
		mServer.stop(0);
	}
}
