/*
 * Gives tests an HTTP client for the monitoring servlet. The static block sets the uuid property
 * and starts both servers before any request. get and post send SECRET as the uuid header, and
 * setUpMonitoring posts a one-entry setup list that points at the datastore's port.
 */
package coldfusion.monitor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import datastore.DatastoreServer;

/**
 * Starts, once for all tests, the datastore stand-in and Jetty with src/main/webapp, so that
 * web.xml joins the servlet as in a real start, and calls the servlet over HTTP.
 */
final class ServletHarness {

	static final String SECRET = "node-secret";
	static final int DATASTORE_PORT;
	private static final String SERVLET_URL;

	static {
		try {
			// Set before Jetty starts, so the property already holds SECRET when the webapp loads.
			System.setProperty(Configuration.UUID_PROPERTY, SECRET);
			DATASTORE_PORT = DatastoreServer.start(0).getAddress().getPort();
			Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			server.setHandler(new WebAppContext("src/main/webapp", "/"));
			server.start();
			// The only connector is the one built from the loopback address with port 0, so its
			// local port is the one the system picked.
			SERVLET_URL = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/pms?";
		} catch (Exception e) {
			// A failed start leaves the class unusable, and later uses throw NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	static final class Response {
		final int status;
		final String body;

		Response(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	/**
	 * A null uuid leaves the header out, and a null body sends no content.
	 */
	static Response call(String method, String query, String body, String uuid) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(SERVLET_URL + query).openConnection();
		connection.setRequestMethod(method);
		if (uuid != null)
			connection.setRequestProperty("uuid", uuid);
		if (body != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = connection.getResponseCode();
		// getInputStream throws on 4xx and 5xx codes, so those read the error stream, which can be
		// null when no body came back.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		if (in == null)
			return new Response(status, "");
		// The \A delimiter matches only at the start of input, so next() returns the whole stream,
		// and an empty stream gives "".
		try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return new Response(status, scanner.hasNext() ? scanner.next() : "");
		}
	}

	static Response get(String query) throws IOException {
		return call("GET", query, null, SECRET);
	}

	static Response post(String query, String body) throws IOException {
		return call("POST", query, body, SECRET);
	}

	/**
	 * supportedVersions goes in as raw JSON: "[\"2018\"]" gives "cfSupportedVersions":["2018"].
	 */
	static String setupList(int port, String supportedVersions) {
		return "[{\"elasticSearchHost\":\"localhost\",\"elasticSearchPort\":" + port
				+ ",\"cfSupportedVersions\":" + supportedVersions + ",\"pmtDashboardUrl\":\"http://localhost/dashboard\"}]";
	}

	/** Sets the node up with the datastore stand-in, as the toolset's server does. */
	static Response setUpMonitoring() throws IOException {
		return post("module=setup_monitoring", setupList(DATASTORE_PORT, "[\"2018\"]"));
	}
}
