package coldfusion.monitor.memory;

/** The switch of memory tracking. */
public class MemoryTrackerProxy {

	/**
	 * Volatile so a switch on one thread is seen at once by the request threads.
	 */
	private static volatile boolean enabled;

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
