/*
 * Reports and controls the node's live work. Threads come from a fresh Thread.getAllStackTraces
 * snapshot on each call; select narrows it to request threads (any frame in HttpServlet.service)
 * or to a ThreadType by name prefix. The result is then listed by name and state, walked for one
 * stack, or interrupted by name. Queries and sessions come from the host's RuntimeService: each
 * query copy gains its elapsed time, and each session gains a JSON size from MemoryMonitor.
 * Nothing is kept between calls.
 */
package coldfusion.monitor.active;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import coldfusion.monitor.memory.MemoryMonitor;
import coldfusion.monitor.util.ThreadType;
import coldfusion.server.ServiceFactory;

/** The node's active requests, threads, queries and sessions, read from the JVM and the host. */
public enum ActiveRequestMonitor {
	INSTANCE;

	public List<Map<String, Object>> getAllActiveRequests() {
		return describe(select(null));
	}

	public List<String> getActiveRequestStackTrace(String threadName) {
		return stackOf(select(null), threadName);
	}

	public List<Map<String, Object>> getAllActiveCFThreads() {
		return describe(select(ThreadType.CFTHREAD));
	}

	public List<Map<String, Object>> getAllActiveCallableThreads() {
		return describe(select(ThreadType.CALLABLE));
	}

	public List<String> getActiveThreadStackTrace(String threadName, ThreadType type) {
		return stackOf(select(type), threadName);
	}

	/** Interrupts the live thread of that name and kind; whether there was one. */
	public boolean abortCFThread(String threadName, String threadType) {
		// ThreadType.valueOf needs the exact constant name and throws IllegalArgumentException for
		// any other, such as OTHER.
		return interrupt(select(ThreadType.valueOf(threadType)), threadName);
	}

	public boolean abortRequest(String threadName) {
		return interrupt(select(null), threadName);
	}

	/** The host's running queries, each with its elapsed milliseconds. */
	public List<Map<String, Object>> getActiveQueries() {
		List<Map<String, Object>> queries = new ArrayList<>();
		for (Map<String, Object> query : ServiceFactory.getRuntimeService().getRunningQueries()) {
			// The copy leaves the host's map unchanged; startTime must be a Number of epoch
			// milliseconds, so a query started 5000 ms ago reports an elapsed time of at least
			// 5000.
			Map<String, Object> active = new LinkedHashMap<>(query);
			active.put("elapsed", System.currentTimeMillis() - ((Number) query.get("startTime")).longValue());
			queries.add(active);
		}
		return queries;
	}

	/** The host's sessions of that application, of all when appName is null. */
	public List<Map<String, Object>> getAllActiveSessions(String appName) throws IOException {
		List<Map<String, Object>> sessions = new ArrayList<>();
		for (Map.Entry<String, Map<String, Map<String, Object>>> application : ServiceFactory.getRuntimeService().getSessions().entrySet()) {
			// A null appName lets every application through.
			if (appName != null && !appName.equals(application.getKey()))
				continue;
			for (Map.Entry<String, Map<String, Object>> session : application.getValue().entrySet()) {
				Map<String, Object> described = new LinkedHashMap<>();
				described.put("application", application.getKey());
				described.put("id", session.getKey());
				// The size is the length of the session's JSON text, so {"cart":"abc"} gives 14.
				described.put("size", MemoryMonitor.INSTANCE.sizeOf(session.getValue()));
				sessions.add(described);
			}
		}
		return sessions;
	}

	/** Live threads of that kind; with no kind, those serving a servlet request. */
	private static Map<Thread, StackTraceElement[]> select(ThreadType type) {
		Map<Thread, StackTraceElement[]> selected = new LinkedHashMap<>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (type == null ? servesRequest(thread.getValue()) : type.matches(thread.getKey()))
				selected.put(thread.getKey(), thread.getValue());
		}
		return selected;
	}

	private static boolean servesRequest(StackTraceElement[] stack) {
		for (StackTraceElement frame : stack) {
			if ("javax.servlet.http.HttpServlet".equals(frame.getClassName()) && "service".equals(frame.getMethodName()))
				return true;
		}
		return false;
	}

	private static List<Map<String, Object>> describe(Map<Thread, StackTraceElement[]> threads) {
		List<Map<String, Object>> described = new ArrayList<>();
		for (Thread thread : threads.keySet()) {
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("name", thread.getName());
			entry.put("state", thread.getState().name());
			described.add(entry);
		}
		return described;
	}

	private static List<String> stackOf(Map<Thread, StackTraceElement[]> threads, String threadName) {
		List<String> lines = new ArrayList<>();
		for (Map.Entry<Thread, StackTraceElement[]> thread : threads.entrySet()) {
			// Names need not be unique, so only the first match's frames are returned; an unknown
			// name gives an empty list.
			if (thread.getKey().getName().equals(threadName)) {
				for (StackTraceElement frame : thread.getValue())
					lines.add(frame.toString());
				break;
			}
		}
		return lines;
	}

	private static boolean interrupt(Map<Thread, StackTraceElement[]> threads, String threadName) {
		boolean found = false;
		// There is no break, so every thread of that name is interrupted; the interrupt only sets
		// a flag, which a sleeping thread sees as InterruptedException.
		for (Thread thread : threads.keySet()) {
			if (thread.getName().equals(threadName)) {
				thread.interrupt();
				found = true;
			}
		}
		return found;
	}
}
