/*
 * Writes the node's uuid and group as a static_metrics document whose id is the uuid, so each call
 * replaces the previous document. Each call also appends its map to Configuration's static list,
 * and a null group is stored as JSON null.
 */
package coldfusion.monitor.scheduler;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import coldfusion.monitor.Configuration;
import coldfusion.monitor.datastore.Client;

/** Keeps the node's static metrics in the datastore. */
public enum TaskScheduler {
	INSTANCE;

	public void updateStaticMetrics() throws IOException {
		Configuration configuration = Configuration.INSTANCE;
		Map<String, Object> metrics = new LinkedHashMap<>();
		metrics.put("uuid", configuration.getUuid());
		metrics.put("groupId", configuration.getGroupId());
		metrics.put("groupName", configuration.getGroupName());
		configuration.getStaticList().add(metrics);
		Client.get().put("static_metrics", configuration.getUuid(), metrics);
	}
}
