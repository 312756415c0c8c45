// Stand-in for the host server's hook into the monitoring module: it starts and stops the
// datastore client and keeps the settings it is handed.
package coldfusion.server;

import coldfusion.monitor.beans.ESDetails;
import coldfusion.monitor.datastore.Client;

public class MonitoringService {

	private String esHost;
	private int esPort;
	private String j2eeHost;
	private int j2eePort;
	private String contextPath;
	private boolean httpsEnabled;
	private boolean heartBeatStarted;

	public boolean intializeNodeWithEs(ESDetails esDetails, int serverPort) {
		return Client.get().init(esDetails);
	}

	public void stopMonitoring() {
		Client.get().close();
	}

	public void setBlankEsSetting(String host, int port) {
		esHost = host;
		esPort = port;
	}

	public void updateJ2eeHostPort(String host, int port, String contextPath, boolean httpsEnabled) {
		j2eeHost = host;
		j2eePort = port;
		this.contextPath = contextPath;
		this.httpsEnabled = httpsEnabled;
	}

	public void updateHeartBeatStartedFlag(boolean started) {
		heartBeatStarted = started;
	}

	public boolean isStandaloneCF() {
		return false;
	}

	public void callGC() {
		System.gc();
	}
}
