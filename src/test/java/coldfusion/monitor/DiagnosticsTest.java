/*
 * Exercises the node's diagnostic modules end to end through ServletHarness requests, with
 * monitoring set up before each test. Each test first seeds the host's runtime, cache regions or
 * threads, then checks the module's JSON body or the document it stored in the datastore. The
 * expected sizes of 14 are the length of the JSON text {"cart":"abc"}.
 */
package coldfusion.monitor;

import static coldfusion.monitor.ServletHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fasterxml.jackson.databind.JsonNode;

import coldfusion.monitor.datastore.Client;
import coldfusion.monitor.datastore.JSONConverter;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheTagHelper;

public class DiagnosticsTest {

	@Rule
	public TemporaryFolder rootDir = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		setUpMonitoring();
	}

	@Test
	public void activeRequestMonitorSeesAndStopsThreads() throws Exception {
		// The thread serving this very request runs HttpServlet.service, so the list should hold
		// at least one entry.
		String requests = get("module=active_request_monitor&action=fetch_active_requests").body;
		assertTrue(requests, JSONConverter.INSTANCE.toJsonNode(requests).size() >= 1);
		// The name starts with cfthread, so ThreadType.CFTHREAD matches it case-insensitively; the
		// 60 s sleep keeps it alive until it is interrupted, and the catch lets the interrupt end
		// it.
		Thread worker = new Thread(() -> {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException stopped) {
				// ends the thread
			}
		}, "cfthread-report");
		worker.start();
		assertTrue(get("module=active_request_monitor&action=fetch_active_cf_threads").body.contains("\"cfthread-report\""));
		assertTrue(get("module=active_request_monitor&action=stack_trace_thread&stack_trace_thread=cfthread-report&thread_type=CFTHREAD").body.contains("Thread.sleep"));
		// OTHER is not a ThreadType constant, and the test expects a 500 with an empty body.
		Response unknownType = get("module=active_request_monitor&action=stack_trace_thread&stack_trace_thread=cfthread-report&thread_type=OTHER");
		assertEquals(500, unknownType.status);
		assertEquals("", unknownType.body);
		assertEquals("true", get("module=active_request_monitor&action=kill_cf_thread&cf_thread_name=cfthread-report&thread_type=CFTHREAD").body);
		// An interrupt ends the sleep, so the worker should be gone well within the 5 s join.
		worker.join(5000);
		assertFalse(worker.isAlive());
	}

	@Test
	public void activeQueriesAndSessionsComeFromTheHost() throws Exception {
		RuntimeService runtime = ServiceFactory.getRuntimeService();
		Map<String, Object> query = new HashMap<>();
		query.put("sql", "SELECT * FROM orders");
		// A start 5 s in the past makes the reported elapsed time at least 5000 ms.
		query.put("startTime", System.currentTimeMillis() - 5000);
		runtime.getRunningQueries().add(query);
		runtime.getSessions().put("shop", Collections.singletonMap("s1", Collections.<String, Object>singletonMap("cart", "abc")));
		JsonNode queries = JSONConverter.INSTANCE.toJsonNode(get("module=active_request_monitor&action=fetch_active_queries").body);
		assertEquals("SELECT * FROM orders", queries.get(0).get("sql").asText());
		assertTrue(queries.get(0).get("elapsed").asLong() >= 5000);
		assertEquals("[{\"application\":\"shop\",\"id\":\"s1\",\"size\":14}]", get("module=active_request_monitor&action=fetch_active_session").body);
	}

	@Test
	public void threadDumpIsSummarisedAndStored() throws Exception {
		JsonNode overview = JSONConverter.INSTANCE.toJsonNode(get("module=thread_dump&action=take&username=alice").body);
		// No id is passed, so the dump id should be the user name, a dash and the time in
		// milliseconds.
		String id = overview.fieldNames().next();
		assertTrue(id, id.startsWith("alice-"));
		// The thread taking the dump is running, so RUNNABLE should count at least one.
		assertTrue(overview.get(id).get("RUNNABLE").asInt() >= 1);
		assertEquals("alice", Client.get().get("thread_dumps", id).get("user").asText());
	}

	@Test
	public void heapDumpIsWrittenUnderTheRootFolderAndRecorded() throws Exception {
		// The property points the runtime's root folder at the temporary folder; the finally block
		// clears it so later tests see the default again.
		System.setProperty(RuntimeService.ROOT_DIR_PROPERTY, rootDir.getRoot().getPath());
		try {
			File dump = new File(get("module=heap_dump&action=take&username=alice").body);
			assertTrue(dump.getPath(), dump.isFile());
			assertEquals(new File(rootDir.getRoot(), "bin"), dump.getParentFile());
			// The record's id is the file name without its .hprof suffix.
			assertNotNull(Client.get().get("heap_dumps", dump.getName().replace(".hprof", "")));
		} finally {
			System.clearProperty(RuntimeService.ROOT_DIR_PROPERTY);
		}
	}

	@Test
	public void gcIsRun() throws Exception {
		assertEquals("true", get("module=gc&action=take").body);
	}

	@Test
	public void memoryFiguresFollowTrackingAndTheHostScopes() throws Exception {
		ServiceFactory.getRuntimeService().getApplicationScopes().put("shop", Collections.<String, Object>singletonMap("cart", "abc"));
		get("module=code_profiler&event=stop&username=alice&profile_memory=true");
		JsonNode server = JSONConverter.INSTANCE.toJsonNode(get("module=memory_monitor&scope=server").body);
		assertTrue(server.get("variables").has("coldfusion"));
		assertEquals("{\"shop\":14}", get("module=memory_monitor&scope=application").body);
		assertTrue(get("module=memory_monitor&scope=session").body.startsWith("["));
		JsonNode all = JSONConverter.INSTANCE.toJsonNode(get("module=memory_monitor&scope=all").body);
		assertEquals(server.get("total").asLong(), all.get("server").asLong());
		assertEquals(14, all.get("application").asLong());
		assertTrue(all.get("heapUsed").asLong() > 0);
		// With tracking off, the same request is expected to answer an empty object.
		MemoryTrackerProxy.setEnabled(false);
		assertEquals("{}", get("module=memory_monitor&scope=server").body);
	}

	@Test
	public void cachingListsTheHostRegions() throws Exception {
		CacheTagHelper.getServerRegions().put("users", Collections.<String, Object>singletonMap("u1", "ann"));
		CacheTagHelper.getApplicationRegions().put("shop", Collections.singletonMap("products", Collections.<String, Object>emptyMap()));
		// Each region's size is its entry count: users holds one entry, and products holds none.
		assertEquals("[{\"name\":\"users\",\"size\":1}]", get("module=caching&type=server").body);
		assertEquals("[{\"name\":\"products\",\"size\":0}]", get("module=caching&type=app&app_name=shop").body);
		assertEquals("[\"shop\"]", get("module=caching&type=applist").body);
	}
}
