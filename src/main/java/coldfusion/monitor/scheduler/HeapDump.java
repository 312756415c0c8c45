package coldfusion.monitor.scheduler;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;

import com.sun.management.HotSpotDiagnosticMXBean;

import coldfusion.monitor.datastore.Client;
import coldfusion.server.ServiceFactory;

/** Heap dumps, written into the bin folder under the host's root folder. */
public class HeapDump {

	public static void dumpHeap(String fileName, boolean live) throws IOException {
		File bin = binFolder();
		// The result of mkdirs is ignored. If the folder still cannot be used, dumpHeap fails.
		bin.mkdirs();
		// With live true only reachable objects are dumped. A file that already exists makes the
		// dump fail.
		ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(new File(bin, fileName).getPath(), live);
	}

	/** Records who took the dump, its file and time, as document id of index heap_dumps. */
	public static void pushHeapDumpInfoToDataSource(String id, String userName) throws IOException {
		Map<String, Object> info = new LinkedHashMap<>();
		info.put("user", userName);
		// This assumes the dump was written as id plus .hprof, so dumpHeap must have been given
		// that same name.
		info.put("file", new File(binFolder(), id + ".hprof").getPath());
		info.put("time", System.currentTimeMillis());
		Client.get().put("heap_dumps", id, info);
	}

	private static File binFolder() {
		return new File(ServiceFactory.getRuntimeService().getRootDir(), "bin");
	}
}
