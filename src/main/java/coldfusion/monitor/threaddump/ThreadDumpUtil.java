package coldfusion.monitor.threaddump;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import coldfusion.monitor.datastore.Client;

/** Thread dumps of the JVM, kept in the datastore. */
public class ThreadDumpUtil {

	private static final ThreadDumpUtil INSTANCE = new ThreadDumpUtil();

	public static ThreadDumpUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Stores a dump of all threads as document threadDumpId (userName-millis when null) of index
	 * thread_dumps, and returns that id with the count of threads in each state.
	 */
	public Map<String, Map<String, Object>> takeThreadDumpAndPushToES(String userName, String threadDumpId) throws IOException {
		long time = System.currentTimeMillis();
		// For example, user alice at millis 1234 gives the id alice-1234.
		String id = threadDumpId == null ? userName + "-" + time : threadDumpId;
		List<Map<String, Object>> threads = new ArrayList<>();
		// A TreeMap, so the states come back sorted by name.
		Map<String, Object> states = new TreeMap<>();
		// Locked monitors and synchronizers are left out; only names, states and stacks are kept.
		for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
			String state = info.getThreadState().name();
			List<String> stack = new ArrayList<>();
			for (StackTraceElement frame : info.getStackTrace())
				stack.add(frame.toString());
			Map<String, Object> thread = new LinkedHashMap<>();
			thread.put("name", info.getThreadName());
			thread.put("state", state);
			thread.put("stack", stack);
			threads.add(thread);
			// Boxed Integer counts; three RUNNABLE threads give RUNNABLE: 3.
			states.put(state, states.containsKey(state) ? (Integer) states.get(state) + 1 : 1);
		}
		Map<String, Object> dump = new LinkedHashMap<>();
		dump.put("user", userName);
		dump.put("time", time);
		dump.put("threads", threads);
		Client.get().put("thread_dumps", id, dump);
		// The stacks go only to the datastore; the answer carries the id and the state counts.
		return Collections.singletonMap(id, states);
	}
}
