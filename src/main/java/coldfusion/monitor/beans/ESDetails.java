package coldfusion.monitor.beans;

import java.util.List;

/** One entry of the datastore list that the toolset's server posts to set the node up. */
public class ESDetails {

	/**
	 * Filled by the shared JSON mapper, which reads fields directly, so no setters are needed.
	 */
	private String elasticSearchHost;
	private int elasticSearchPort;
	private List<String> cfSupportedVersions;
	private String pmtDashboardUrl;

	public String getElasticSearchHost() {
		return elasticSearchHost;
	}

	public int getElsaticSearchPort() {
		return elasticSearchPort;
	}

	public List<String> getCFSupportedVersions() {
		return cfSupportedVersions;
	}

	public String getPMTDashboardUrl() {
		return pmtDashboardUrl;
	}
}
