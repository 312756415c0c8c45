// Stand-in for the Elasticsearch server that the monitoring module keeps its data in: documents
// held in memory, answering only the calls that the module's datastore Client makes.
// Run it with: java -cp target/classes datastore.DatastoreServer [port]  (9200 when none)
package datastore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DatastoreServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
		System.out.println("Datastore stand-in listening on port " + server.getAddress().getPort());
	}

	/** Starts the server on the loopback address; port 0 takes a free one. */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		Map<String, String> documents = new ConcurrentHashMap<>();
		server.createContext("/", exchange -> answer(exchange, documents));
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, Map<String, String> documents) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();
		String[] parts = path.substring(1).split("/");
		int status = 200;
		String body;
		if ("/".equals(path) && "GET".equals(method)) {
			// The version number is a fixed word, unlike Elasticsearch, which reports its real
			// release number.
			body = "{\"version\":{\"number\":\"stand-in\"}}";
		} else if (parts.length == 3 && "_doc".equals(parts[1])) {
			String head = "{\"_index\":\"" + parts[0] + "\",\"_id\":\"" + parts[2] + "\"";
			if ("PUT".equals(method)) {
				documents.put(path, read(exchange.getRequestBody()));
				// Always answers "updated", unlike Elasticsearch, which answers "created" when the
				// id is new.
				body = head + ",\"result\":\"updated\"}";
			} else {
				String source = "DELETE".equals(method) ? documents.remove(path) : documents.get(path);
				status = source == null ? 404 : 200;
				body = head + ",\"found\":" + (source != null) + ("GET".equals(method) && source != null ? ",\"_source\":" + source : "") + "}";
			}
		} else {
			// Every other path or method gets 400, where Elasticsearch serves many more APIs.
			status = 400;
			body = "{\"error\":\"unsupported request " + method + "\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0;) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toString("UTF-8");
	}
}
