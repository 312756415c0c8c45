// Stand-in for the host server's set of named logs.
package coldfusion.log;

public class CFLogs {

	public static final Logger MONITOR_LOG = new Logger("monitor");
}
