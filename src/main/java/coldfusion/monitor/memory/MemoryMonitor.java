package coldfusion.monitor.memory;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import coldfusion.monitor.datastore.JSONConverter;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

/** Memory figures of the host's scopes, each estimated as the length of its JSON form. */
public enum MemoryMonitor {
	INSTANCE;

	/**
	 * This counts characters of the JSON form, not heap bytes; {"cart":"abc"} is 14. A value the
	 * mapper cannot write throws IOException.
	 */
	public long sizeOf(Object scope) throws IOException {
		return JSONConverter.toJson(scope).length();
	}

	/** The size of each server-scope variable when asked, and their total; empty while tracking is off. */
	public Map<String, Object> getServerScopeMemoryUsed(boolean perVariable) throws IOException {
		Map<String, Object> used = new LinkedHashMap<>();
		if (!MemoryTrackerProxy.isEnabled())
			return used;
		// The variable sizes are worked out even when only the total is asked for.
		Map<String, Long> variables = sizes(ServiceFactory.getRuntimeService().getServerScope());
		if (perVariable)
			used.put("variables", variables);
		used.put("total", total(variables));
		return used;
	}

	/** Application name to the size of its scope; empty while tracking is off. */
	public Map<String, Long> getAllApplicationScopeMemoryUsed() throws IOException {
		if (!MemoryTrackerProxy.isEnabled())
			return Collections.emptyMap();
		return sizes(ServiceFactory.getRuntimeService().getApplicationScopes());
	}

	/** The totals of the server, application and session scopes, and the heap; empty while tracking is off. */
	public Map<String, Object> getMemoryUtilizationSummary() throws IOException {
		Map<String, Object> summary = new LinkedHashMap<>();
		if (!MemoryTrackerProxy.isEnabled())
			return summary;
		RuntimeService runtime = ServiceFactory.getRuntimeService();
		long sessions = 0;
		// Summed per application first, then across applications.
		for (Map<String, Map<String, Object>> applicationSessions : runtime.getSessions().values())
			sessions += total(sizes(applicationSessions));
		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		summary.put("server", total(sizes(runtime.getServerScope())));
		summary.put("application", total(sizes(runtime.getApplicationScopes())));
		summary.put("session", sessions);
		summary.put("heapUsed", heap.getUsed());
		// Per MemoryUsage this is -1 when the heap has no defined maximum.
		summary.put("heapMax", heap.getMax());
		return summary;
	}

	private Map<String, Long> sizes(Map<String, ?> scopes) throws IOException {
		Map<String, Long> sizes = new LinkedHashMap<>();
		for (Map.Entry<String, ?> scope : scopes.entrySet())
			sizes.put(scope.getKey(), sizeOf(scope.getValue()));
		return sizes;
	}

	private static long total(Map<String, Long> sizes) {
		long total = 0;
		for (long size : sizes.values())
			total += size;
		return total;
	}
}
