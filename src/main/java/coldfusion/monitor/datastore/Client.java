/*
 * Talks to the datastore over plain HTTP, opening one HttpURLConnection per call with 10 s connect
 * and read timeouts. init checks the details with GET / and only then stores the base address and
 * raises the flag that Configuration reports as monitoring enabled; close only lowers that flag.
 * Documents live at address/index/_doc/id: put sends the document as JSON, get returns its _source
 * field, and answer turns each status into null, an IOException or parsed JSON.
 */
package coldfusion.monitor.datastore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;

import coldfusion.monitor.beans.ESDetails;

/** HTTP client of the node's datastore, which keeps one JSON document per index and id. */
public class Client {

	private static final Client INSTANCE = new Client();
	private static final int TIMEOUT_MILLIS = 10000;

	/**
	 * Both fields are volatile so that values set by one thread are seen by the others.
	 */
	private volatile String address;
	private volatile boolean initialized;

	public static Client get() {
		return INSTANCE;
	}

	/** Whether the datastore at those details answers 200 to GET /. */
	public boolean validateUrl(ESDetails esDetails) {
		try {
			return open("GET", address(esDetails) + "/").getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (IOException e) {
			return false;
		}
	}

	/** Points the client at the datastore of those details when it answers. */
	public boolean init(ESDetails esDetails) {
		if (!validateUrl(esDetails))
			return false;
		// The address is written before the flag, so a thread that reads initialized as true also
		// sees the address.
		address = address(esDetails);
		initialized = true;
		return true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void close() {
		initialized = false;
	}

	public void put(String index, String id, Object document) throws IOException {
		HttpURLConnection connection = open("PUT", documentUrl(index, id));
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(JSONConverter.toJson(document).getBytes(StandardCharsets.UTF_8));
		}
		answer(connection);
	}

	/** The document's source, or null when it is not found. */
	public JsonNode get(String index, String id) throws IOException {
		JsonNode answer = answer(open("GET", documentUrl(index, id)));
		// A body without a _source field also yields null.
		return answer == null ? null : answer.get("_source");
	}

	public void delete(String index, String id) throws IOException {
		answer(open("DELETE", documentUrl(index, id)));
	}

	private static String address(ESDetails esDetails) {
		return "http://" + esDetails.getElasticSearchHost() + ":" + esDetails.getElsaticSearchPort();
	}

	private String documentUrl(String index, String id) throws IOException {
		// Only the id is URL-encoded, for example alice:1 becomes alice%3A1; the index is inserted
		// as given.
		return address + "/" + index + "/_doc/" + URLEncoder.encode(id, "UTF-8");
	}

	private static HttpURLConnection open(String method, String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(TIMEOUT_MILLIS);
		connection.setReadTimeout(TIMEOUT_MILLIS);
		return connection;
	}

	/** The parsed answer; null for 404, an IOException for any other failure. */
	private static JsonNode answer(HttpURLConnection connection) throws IOException {
		int status = connection.getResponseCode();
		if (status == HttpURLConnection.HTTP_NOT_FOUND)
			return null;
		// Any status of 300 or more other than 404 becomes an IOException naming the method and
		// URL; only lower statuses have their body parsed.
		if (status >= 300)
			throw new IOException("Datastore answered " + status + " to " + connection.getRequestMethod() + " " + connection.getURL());
		try (InputStream in = connection.getInputStream()) {
			String body = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).lines().collect(Collectors.joining("\n"));
			return JSONConverter.INSTANCE.toJsonNode(body);
		}
	}
}
