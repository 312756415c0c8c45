/*
 * Checks the setup, disable, code profiler and ping modules, with setUpMonitoring expected to
 * answer its success message before each test. Most tests act through a request and then read back
 * Configuration, MemoryTrackerProxy or datastore documents to confirm the effect.
 */
package coldfusion.monitor;

import static coldfusion.monitor.ServletHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import coldfusion.monitor.datastore.Client;
import coldfusion.monitor.memory.MemoryTrackerProxy;

public class MonitoringSetupTest {

	@Before
	public void setUp() throws Exception {
		assertEquals("Monitoring service configured successfully.", setUpMonitoring().body);
	}

	@Test
	public void setupThenDisableTurnsModulesOnAndOff() throws Exception {
		assertEquals("true", get("module=gc&action=take").body);
		assertEquals("Successfully stopped monitoring.", get("module=disable_monitoring").body);
		Response response = get("module=gc&action=take");
		// Once monitoring is disabled, modules are expected to answer 501 with an explanatory
		// message.
		assertEquals(501, response.status);
		assertEquals("Monitoring is not configured on this node.", response.body);
	}

	@Test
	public void setupRefusesUnsupportedVersionAndUnreachableDatastore() throws Exception {
		// The supported-versions list given here leaves out this server's version.
		Response response = post("module=setup_monitoring", setupList(DATASTORE_PORT, "[\"2021\"]"));
		assertEquals(500, response.status);
		assertEquals("This server version is not among the supported versions.", response.body);
		int closedPort;
		// Port 0 binds a free port, and closing the socket leaves nothing listening there, so the
		// datastore check fails.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		response = post("module=setup_monitoring", setupList(closedPort, "[]"));
		assertEquals(500, response.status);
		assertEquals("Unable to reach the datastore at localhost:" + closedPort + ".", response.body);
	}

	@Test
	public void codeProfilerIsStoppedOnlyByItsOwner() throws Exception {
		// Memory monitoring is off before the profile starts with profile_memory=true, so the
		// final stop should bring it back to off.
		Configuration.INSTANCE.getMonitorSettings().setCfMemoryMonitoringEnabled(false);
		String id = post("module=code_profiler&event=START&username=alice&profile_type=url&profile_memory=true", "[\"/shop/cart.cfm\"]").body;
		assertTrue(id, id.startsWith("alice:"));
		// A second START, even from another user, is expected to return the running profile's id.
		assertEquals(id, post("module=code_profiler&event=START&username=bob", "{}").body);
		assertEquals(id, post("module=code_profiler&event=add_url", "[\"/shop/pay.cfm\"]").body);
		// The expected answers are 1 from a user who does not own the profile, 0 when the owner
		// stops it, and 2 when nothing is running.
		assertEquals("1", get("module=code_profiler&event=stop&username=bob").body);
		assertEquals("0", get("module=code_profiler&event=stop&username=alice").body);
		assertFalse(Configuration.INSTANCE.isCodeProfilerOn());
		assertFalse(Configuration.INSTANCE.getMonitorSettings().isCfMemoryMonitoringEnabled());
		assertFalse(MemoryTrackerProxy.isEnabled());
		assertEquals("2", get("module=code_profiler&event=stop&username=alice").body);
	}

	@Test
	public void updateConfigAppliesMonitorSettingsFromTheDatastore() throws Exception {
		Configuration.INSTANCE.getMonitorSettings().setCfMemoryMonitoringEnabled(false);
		// update_config is expected to read this filter1 document and apply its flag.
		Client.get().put("monitor_settings", "filter1", Collections.singletonMap("cfMemoryMonitoringEnabled", true));
		get("module=ping&event=update_config&global_filter=filter1&action=apply&setting_type=monitor_settings");
		assertTrue(Configuration.INSTANCE.getMonitorSettings().isCfMemoryMonitoringEnabled());
	}

	@Test
	public void groupChangesAreStoredAsStaticMetrics() throws Exception {
		get("module=ping&event=add_to_group&group_id=g1:Web");
		assertEquals("Web", Client.get().get("static_metrics", SECRET).get("groupName").asText());
		get("module=ping&event=update_group_name&group_id=g1:Shop");
		assertEquals("Shop", Client.get().get("static_metrics", SECRET).get("groupName").asText());
		get("module=ping&event=remove_from_group");
		assertTrue(Client.get().get("static_metrics", SECRET).get("groupName").isNull());
		// After three group changes, the static list is expected to hold one entry.
		assertEquals(1, Configuration.INSTANCE.getStaticList().size());
	}

	@Test
	public void removeApplicationDeletesItsDocument() throws Exception {
		Client.get().put("applications", "shop", Collections.singletonMap("name", "shop"));
		get("module=ping&event=remove_application&application_name=shop");
		// After the delete, the datastore answers 404, which Client.get turns into null.
		assertNull(Client.get().get("applications", "shop"));
	}
}
