// Stand-in for the host server's runtime: its root folder, server scope, application scopes,
// sessions and running queries, as plain collections that start empty.
package coldfusion.server;

import coldfusion.runtime.ProtectedScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RuntimeService {

	/** System property naming the server's root folder; the working folder when unset. */
	public static final String ROOT_DIR_PROPERTY = "pms.rootdir";

	private final Map<String, Object> serverScope = new HashMap<>();
	private final Map<String, Map<String, Object>> applicationScopes = new HashMap<>();
	private final Map<String, Map<String, Map<String, Object>>> sessions = new HashMap<>();
	private final List<Map<String, Object>> runningQueries = new ArrayList<>();

	RuntimeService() {
		ProtectedScope server = new ProtectedScope();
		server.put("productversion", "2018,0,0,0");
		serverScope.put("coldfusion", server);
	}

	public String getRootDir() {
		return System.getProperty(ROOT_DIR_PROPERTY, System.getProperty("user.dir"));
	}

	public Map<String, Object> getServerScope() {
		return serverScope;
	}

	public Map<String, Map<String, Object>> getApplicationScopes() {
		return applicationScopes;
	}

	public Map<String, Map<String, Map<String, Object>>> getSessions() {
		return sessions;
	}

	public List<Map<String, Object>> getRunningQueries() {
		return runningQueries;
	}
}
