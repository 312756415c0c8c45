// Stand-in for the host server's logger: hands each message on to java.util.logging.
package coldfusion.log;

import java.util.logging.Level;

public class Logger {

	private final java.util.logging.Logger delegate;

	public Logger(String name) {
		delegate = java.util.logging.Logger.getLogger(name);
	}

	public void error(String message) {
		delegate.log(Level.SEVERE, message);
	}

	public void error(String message, Throwable cause) {
		delegate.log(Level.SEVERE, message, cause);
	}

	public void warn(String message) {
		delegate.log(Level.WARNING, message);
	}

	public void debug(String message) {
		delegate.log(Level.FINE, message);
	}

	public void trace(String message) {
		delegate.log(Level.FINEST, message);
	}
}
