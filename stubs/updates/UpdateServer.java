// Stand-in for the app's update and banner server (app-updates.example): a small HTTPS server that
// serves the files of one folder. Tests point the host at 127.0.0.1 through -Djdk.net.hosts.file;
// its key and the trust in it are the JVM's default ones (javax.net.ssl.keyStore and trustStore,
// a key that the build makes for the host).
package updates;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public final class UpdateServer {
	private final HttpsServer server;

	/** Serves the files under root at https://127.0.0.1:port/ (404 for a missing file). */
	public UpdateServer(final File root, int port) throws IOException, NoSuchAlgorithmException {
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}
