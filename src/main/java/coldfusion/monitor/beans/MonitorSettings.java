/*
 * Holds one flag, whether memory monitoring is on, which Configuration sets from the datastore's
 * monitor_settings document.
 */
package coldfusion.monitor.beans;

/** The node's monitor settings. */
public class MonitorSettings {

	private boolean cfMemoryMonitoringEnabled;

	public boolean isCfMemoryMonitoringEnabled() {
		return cfMemoryMonitoringEnabled;
	}

	public void setCfMemoryMonitoringEnabled(boolean cfMemoryMonitoringEnabled) {
		this.cfMemoryMonitoringEnabled = cfMemoryMonitoringEnabled;
	}
}
