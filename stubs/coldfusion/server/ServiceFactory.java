// Stand-in for the host server's service registry: one instance of each service.
package coldfusion.server;

public class ServiceFactory {

	private static final MonitoringService MONITORING_SERVICE = new MonitoringService();
	private static final RuntimeService RUNTIME_SERVICE = new RuntimeService();

	public static MonitoringService getMonitoringService() {
		return MONITORING_SERVICE;
	}

	public static RuntimeService getRuntimeService() {
		return RUNTIME_SERVICE;
	}
}
