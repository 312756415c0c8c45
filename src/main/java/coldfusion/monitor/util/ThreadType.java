package coldfusion.monitor.util;

/** The kinds of threads that the host starts for requests' own work. */
public enum ThreadType {
	CFTHREAD, CALLABLE;

	/** Whether the thread is of this kind: its name starts with the kind's name, case ignored. */
	public boolean matches(Thread thread) {
		// Prefix match, so cfthread-report and CFThread-1 are both CFTHREAD.
		return thread.getName().regionMatches(true, 0, name(), 0, name().length());
	}
}
