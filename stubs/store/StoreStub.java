/*
 * Stand-in for the store's web pages, for tests: an HTTPS server on this machine, port 443, that
 * answers HEAD /store/apps/details?id=X with 200 when X is one of the published ids it was started
 * with and 404 otherwise. The test JVM maps play.google.com to this machine (stubs/hosts) and
 * trusts the self-signed certificate that the build makes (target/stub.jks).
 */
package store;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StoreStub {
	private final HttpsServer server;

	public StoreStub(String... published) throws Exception {
		char[] pass = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), pass);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		List<String> ids = Arrays.asList(published);
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/store/apps/details", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
			exchange.sendResponseHeaders(ids.contains(id) ? 200 : 404, -1);
			exchange.close();
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}
