package coldfusion.monitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import coldfusion.monitor.beans.MonitorSettings;
import coldfusion.monitor.datastore.Client;
import coldfusion.monitor.memory.MemoryTrackerProxy;

/** The node's monitoring state: its secret, settings, group and code profiler. */
public enum Configuration {
	/**
	 * One shared instance per class loader; every caller reads and writes these same fields.
	 */
	INSTANCE;

	/** System property holding the node's secret, which callers send in the uuid header. */
	public static final String UUID_PROPERTY = "pms.uuid";

	private final MonitorSettings monitorSettings = new MonitorSettings();
	private final Map<String, JsonNode> alertSettings = new HashMap<>();
	private JsonNode genericSettings;
	private final List<Map<String, Object>> staticList = new ArrayList<>();

	private boolean codeProfilerOn;
	private String profileType;
	private String profileId;
	private long responseTimeThreshold;
	private String[] listToProfile;
	private boolean memoryProfilerOn;
	private boolean memoryMonitoringBeforeProfiling;

	private String groupId;
	private String groupName;
	private String pmtDashboardUrl;

	/**
	 * Read from the system property on every call, so it is null until that property is set.
	 */
	public String getUuid() {
		return System.getProperty(UUID_PROPERTY);
	}

	/**
	 * Monitoring counts as on exactly while the datastore client is initialized, and off again
	 * after close.
	 */
	public boolean isMonitoringEnabled() {
		return Client.get().isInitialized();
	}

	/** The id of this node's own settings, which is its uuid. */
	public String getConfigId() {
		return getUuid();
	}

	public MonitorSettings getMonitorSettings() {
		return monitorSettings;
	}

	/**
	 * With no document for filterId the settings stay as they were. A missing field reads as
	 * false, which also switches memory tracking off.
	 */
	public void updateMonitorSettings(String filterId) throws IOException {
		JsonNode settings = Client.get().get("monitor_settings", filterId);
		if (settings != null) {
			boolean memoryMonitoring = settings.path("cfMemoryMonitoringEnabled").asBoolean();
			monitorSettings.setCfMemoryMonitoringEnabled(memoryMonitoring);
			MemoryTrackerProxy.setEnabled(memoryMonitoring);
		}
	}

	public void updateAlertSettings(String filterId, String settingType) throws IOException {
		// Kept per setting type. A missing document stores null, which replaces the type's earlier
		// settings.
		alertSettings.put(settingType, Client.get().get("alert_settings", filterId));
	}

	public void updateGenericSettings(String filterId) throws IOException {
		genericSettings = Client.get().get("generic_settings", filterId);
	}

	/**
	 * The URL list is not reset here; setListToProfile supplies it separately.
	 */
	public void startProfiling(String type, String id, long threshold) {
		profileType = type;
		profileId = id;
		responseTimeThreshold = threshold;
		codeProfilerOn = true;
	}

	public void setListToProfile(String[] list) {
		listToProfile = list;
	}

	public boolean isCodeProfilerOn() {
		return codeProfilerOn;
	}

	/** The running profile's id, or the last one's after a stop. */
	public String getProfileId() {
		return profileId;
	}

	/**
	 * Only the flag and the list are cleared, so type, id and threshold keep the stopped profile's
	 * values.
	 */
	public void stopProfiling() {
		codeProfilerOn = false;
		listToProfile = null;
	}

	public void setMemoryProfilerOn(boolean on) {
		memoryProfilerOn = on;
	}

	/** Keeps the memory monitoring setting, unless profiling has already switched it on. */
	public void keepMemoryMonitoringSetting() {
		if (!memoryProfilerOn)
			memoryMonitoringBeforeProfiling = monitorSettings.isCfMemoryMonitoringEnabled();
	}

	/** The setting kept from before profiling switched memory monitoring on, else the current one. */
	public boolean getMemoryMonitoringToRestore() {
		return memoryProfilerOn ? memoryMonitoringBeforeProfiling : monitorSettings.isCfMemoryMonitoringEnabled();
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setPMTDashboardUrl(String url) {
		pmtDashboardUrl = url;
	}

	/** This node's static metrics entries. */
	public List<Map<String, Object>> getStaticList() {
		return staticList;
	}

	public void clearStaticList() {
		staticList.clear();
	}

	public void removeApplication(String name) throws IOException {
		Client.get().delete("applications", name);
	}

	public void removeSite(String name) throws IOException {
		Client.get().delete("sites", name);
	}
}
