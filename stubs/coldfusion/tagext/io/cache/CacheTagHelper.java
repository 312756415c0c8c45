// Stand-in for the host server's cache: regions (region name to its entries) for the server and
// for each application, in plain maps.
package coldfusion.tagext.io.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CacheTagHelper {

	private static final Map<String, Map<String, Object>> SERVER_REGIONS = new HashMap<>();
	private static final Map<String, Map<String, Map<String, Object>>> APPLICATION_REGIONS = new HashMap<>();

	public static Map<String, Map<String, Object>> getServerRegions() {
		return SERVER_REGIONS;
	}

	public static Map<String, Map<String, Map<String, Object>>> getApplicationRegions() {
		return APPLICATION_REGIONS;
	}

	public static List<Map<String, Object>> getAllServerCacheMetatdata() {
		return describe(SERVER_REGIONS);
	}

	public static List<Map<String, Object>> getApplicationCacheMetadata(String appName) {
		Map<String, Map<String, Object>> regions = APPLICATION_REGIONS.get(appName);
		return describe(regions == null ? new HashMap<String, Map<String, Object>>() : regions);
	}

	public static Set<String> getAllApplicationList() {
		return APPLICATION_REGIONS.keySet();
	}

	private static List<Map<String, Object>> describe(Map<String, Map<String, Object>> regions) {
		List<Map<String, Object>> metadata = new ArrayList<>();
		for (Map.Entry<String, Map<String, Object>> region : regions.entrySet()) {
			Map<String, Object> entry = new LinkedHashMap<>();
			entry.put("name", region.getKey());
			entry.put("size", region.getValue().size());
			metadata.add(entry);
		}
		return metadata;
	}
}
