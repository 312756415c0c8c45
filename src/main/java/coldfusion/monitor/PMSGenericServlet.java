/*
 * Answers requests from a remote monitoring dashboard by dispatching on the "module" request
 * parameter to the profiling, active-request, ping, thread-dump, heap-dump, GC, caching and
 * memory-monitoring handlers, plus a monitoring setup step. Both doGet and doPost run the same
 * gates first: the "uuid" header must match the configured id, a monitoring service must exist,
 * and monitoring must be enabled, except for the POST setup step that turns it on. Handlers read
 * query parameters, pass each one used as an action, event or name through validateParameter, call
 * monitoring singletons, and print their result as JSON. Shared state lives in
 * Configuration.INSTANCE, such as the running profile id, group id and lists to profile, so a
 * start and a later stop of code profiling meet there.
 */
package coldfusion.monitor;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.active.ActiveRequestMonitor;
import coldfusion.monitor.beans.ESDetails;
import coldfusion.monitor.datastore.Client;
import coldfusion.monitor.datastore.JSONConverter;
import coldfusion.monitor.memory.MemoryMonitor;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.monitor.scheduler.HeapDump;
import coldfusion.monitor.scheduler.TaskScheduler;
import coldfusion.monitor.threaddump.ThreadDumpUtil;
import coldfusion.monitor.util.ThreadType;
import coldfusion.runtime.ProtectedScope;
import coldfusion.server.MonitoringService;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.util.RB;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

public class PMSGenericServlet extends HttpServlet{

	private static final long serialVersionUID = -7602315247902686403L;
		
	private Logger logger = CFLogs.MONITOR_LOG;
	
	/**
	 * Anchored at both ends, so find() succeeds only when the whole value is one or more letters,
	 * digits, underscores or hyphens; an empty string or a value with a dot or space fails.
	 */
	private static final Pattern PARAMETER_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");
	
	public PMSGenericServlet() {
	}
	
	public void init() {
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response)throws ServletException, IOException {
		
		// The header check runs before anything else, so a request with a wrong or missing uuid
		// gets 403 and an empty body whatever module it names.
		if(!validateSecret(request)){
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			logger.error("Invalid secret provided");
			return;
		}
		if(ServiceFactory.getMonitoringService()==null){
			response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
			// Double quotes are stripped from the localized message with the server name and port
			// filled in.
			response.getWriter().print(StringUtils.replacePattern(RB.getString(PMSGenericServlet.class, "moduleerror", request.getServerName(), request.getServerPort()), "\"", ""));
			return;
		}
		if(!Configuration.INSTANCE.isMonitoringEnabled()){
			response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
			response.getWriter().print(RB.getString(PMSGenericServlet.class, "pmtnotconfigured"));
			return;
		}
		try{
			// The JSON content type is set only after the gates pass, so the plain-text gate
			// messages above go out without it.
			response.setContentType("application/json");
			String module=request.getParameter("module");
			logger.debug("invoked by PMS for module "+module);
			// An unknown or missing module matches no branch, so the response stays at the default
			// status with an empty body.
			if("code_profiler".equals(module)){
				stopCodeProfilerModule(request, response);
			}else if("active_request_monitor".equals(module)){
				invokeActiveMonitoringModule(request, response);
			}else if("ping".equals(module)){
				invokePingModule(request, response);
			}else if("thread_dump".equals(module)){
				invokeThreadDumpModule(request, response);
			}else if("heap_dump".equals(module)){
				invokeHeapDumpModule(request, response);
			}else if("gc".equals(module)){
				invokeGC(request, response);
			}else if("caching".equals(module)){
				invokeCachingModule(request, response);
			}else if("memory_monitor".equals(module)){
				invokeMemoryMonitoringModule(request, response);
			}else if("disable_monitoring".equals(module)){
				try {
					// The static list is cleared before the service stops, and the ES setting is
					// blanked with an empty host and port 0.
					Configuration.INSTANCE.clearStaticList();
					ServiceFactory.getMonitoringService().stopMonitoring();
					ServiceFactory.getMonitoringService().setBlankEsSetting("",0);
					response.setStatus(HttpServletResponse.SC_OK);
					response.getWriter().print("Successfully stopped monitoring.");
				} catch (Exception e) {
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					response.getWriter().print("Error stopping monitoring service");
					logger.error("Exception while stopping CF node ", e);
				}
			}	
		}catch(Throwable e){
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error("Exception while performing action on CF node ", e);
		}
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		// Unlike doGet, the gates sit inside the try, so a failure while checking them also ends
		// as a logged 500.
		try{
			if(!validateSecret(request)){
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				logger.error("Invalid secret provided");
				return;
			}
			if(ServiceFactory.getMonitoringService()==null){
				response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
				response.getWriter().print(StringUtils.replacePattern(RB.getString(PMSGenericServlet.class, "moduleerror", request.getServerName(), request.getServerPort()), "\"", ""));
				return;
			}
			String module=request.getParameter("module");
			//Allow for setting up monitoring without condition for isMonitoringEnabled
			if(!Configuration.INSTANCE.isMonitoringEnabled() && !"setup_monitoring".equals(module)){
				response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
				response.getWriter().print(RB.getString(PMSGenericServlet.class, "pmtnotconfigured"));
				return;
			}
			response.setContentType("application/json");
			logger.trace("invoked by PMS for module "+module);
			if("setup_monitoring".equals(module)){
				// The body is read here; the request reader can be drained once, so only this
				// branch or the code_profiler branch reads it per request.
				List<ESDetails> esList=getESList(request, response);
				// An empty list returns without setting a status, so the caller sees the default
				// status with no body.
				if(esList==null || esList.isEmpty()){
					return;
				}
				// Only the first entry is used; any later entries in the posted array are ignored.
				ESDetails esDetails=esList.get(0);
				// Setup continues only when this node's product version is listed as supported;
				// otherwise 500 with the version message.
				if(validateVersionCompatibility(esDetails.getCFSupportedVersions())){
					// The ES endpoint is checked before any node state changes, so a bad URL
					// leaves the J2EE host data and node setup untouched.
					boolean validationSuccess = Client.get().validateUrl(esDetails);
					if(!validationSuccess){
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						response.getWriter().print(StringUtils.replacePattern(RB.getString(PMSGenericServlet.class, "eserror", esDetails.getElasticSearchHost(), esDetails.getElsaticSearchPort()), "\"", ""));
						return;
					}
					boolean standaloneCF=ServiceFactory.getMonitoringService().isStandaloneCF();
					if(!standaloneCF){
						// A node inside a J2EE container reports the host, port and context it was
						// reached on; for example "/cfusion" becomes "cfusion", and "/" or ""
						// becomes "".
						String contextPath=request.getContextPath();
						boolean httpsEnabled=false;
						if(Fields.HTTPS.equals(request.getParameter(Fields.PROTOCOL))){
							httpsEnabled=true;
						}
						if(contextPath.length()>1){
							contextPath=contextPath.substring(1);
						} else if(contextPath.length() == 1 && "/".equals(contextPath)){
							contextPath="";
						}
						String hostname = request.getServerName();
						int serverPort = request.getServerPort();
						logger.debug("hostname: " + hostname + " serverPort: " + serverPort + " contextPath: " + contextPath);
						ServiceFactory.getMonitoringService().updateJ2eeHostPort(hostname, serverPort, contextPath, httpsEnabled);
					}
					// Failure counts only when both this call fails and the client is not
					// initialized, so a node whose client is already set up still reports success.
					boolean intializeNodeWithEs = ServiceFactory.getMonitoringService().intializeNodeWithEs(esDetails, request.getServerPort());
					if(!intializeNodeWithEs && !Client.get().isInitialized()){
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						response.getWriter().print(StringUtils.replacePattern(RB.getString(PMSGenericServlet.class, "errorintializing"), "\"", ""));
					} else {
						// The dashboard URL is stored only on success.
						Configuration.INSTANCE.setPMTDashboardUrl(esDetails.getPMTDashboardUrl());
						response.getWriter().print("Monitoring service configured successfully.");
						response.getWriter().flush();
					}
				} else{
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					response.getWriter().print(StringUtils.replacePattern(RB.getString(PMSGenericServlet.class, "versionerror"), "\"", ""));
				}
			} else if("code_profiler".equals(module)){
				// The POST side of code_profiler only starts profiling or adds URLs; stopping goes
				// through doGet.
				startCodeProfilerModule(request, response);
			}
		}catch(Throwable e){
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error("Exception while performing action on CF node ", e);
		}
	}
	
	/**
	 * Reads the product version from the server scope's "coldfusion" struct and keeps the text
	 * before the first comma, so a value such as "2018,0,0" yields "2018".
	 */
	private boolean validateVersionCompatibility(List<String> cfSupportedVersions) {
		RuntimeService runtimeService = ServiceFactory.getRuntimeService();
		ProtectedScope scope = (ProtectedScope) runtimeService.getServerScope().get("coldfusion");
        String cfVersion = ((String) scope.get("productversion")).split(",")[0];
        // With no list from the caller, the equalsIgnoreCase check below accepts only "2018" in
        // any letter case; with a list, the match is exact and case-sensitive.
        if(cfSupportedVersions==null || cfSupportedVersions.size()==0){
        	//Without a supported version list, only 2018 is accepted.
        	if(cfVersion.equalsIgnoreCase("2018"))
        		return true;
        	return false;
        }
        if(cfSupportedVersions.contains(cfVersion))
        	return true;
        return false;
	}
	
	/**
	 * A request passes only when its "uuid" header is present and equals the configured uuid,
	 * ignoring letter case; a missing header returns false.
	 */
	private boolean validateSecret(HttpServletRequest request) {
		String uuid = request.getHeader("uuid");
		if(uuid!=null && uuid.equalsIgnoreCase(Configuration.INSTANCE.getUuid()))
			return true;
		return false;
	}
	
	/**
	 * Joins the body lines with no separator between them, parses the text as JSON and maps its
	 * nodes to ESDetails; any read error becomes a ServletException carrying only a fixed message,
	 * not the cause.
	 */
	private List<ESDetails> getESList(HttpServletRequest request, HttpServletResponse response)throws ServletException{
		StringBuffer jb = new StringBuffer();
        String line = null;
        try {
            BufferedReader reader = request.getReader();
            while ((line = reader.readLine()) != null)
                jb.append(line);
        } catch (Exception e) { throw new ServletException("Error reading the post message"); }
		return JSONConverter.getAllNodes(JSONConverter.INSTANCE.toJsonNode(jb.toString()), null, ESDetails.class);
	}
	
	// do caching module related work here
	private void invokeCachingModule(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Only type is checked against the pattern; app_name below goes to the cache helper as
		// sent, and an unknown type writes nothing.
		String type = request.getParameter("type");
		if(!validateParameter("type", type, response))
			return;
		if("server".equals(type)){
			String regionCache = JSONConverter.toJson(CacheTagHelper.getAllServerCacheMetatdata());
			logger.debug("caching result for server regions "+regionCache);
			response.getWriter().print(regionCache);
		} else if("app".equals(type)){
			String app = request.getParameter("app_name");
			String appCache = JSONConverter.toJson(CacheTagHelper.getApplicationCacheMetadata(app));
			response.getWriter().print(appCache);
			logger.debug("application list returned is "+appCache);
		} else if("applist".equals(type)){
			String appList = JSONConverter.toJson(CacheTagHelper.getAllApplicationList());
			response.getWriter().print(appList);
			logger.debug("application list returned is "+appList);
		}
	}
	
	// do heap dump related work here
	private void invokeHeapDumpModule(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String action = request.getParameter("action");
		if(!validateParameter("action", action, response))
			return;
		if("take".equals(action)){
			String userName = request.getParameter("username");
			if(!validateParameter("username", userName, response))
				return;
			// The id joins the validated user name and the current epoch millis, for example
			// "ops-1700000000000"; the same string names the .hprof file and the record pushed to
			// the data source.
			String heapDumpId = userName+"-"+System.currentTimeMillis();
			HeapDump.dumpHeap(heapDumpId+".hprof", true);
			HeapDump.pushHeapDumpInfoToDataSource(heapDumpId, userName);
			// Prints the root dir's bin folder joined with that file name.
			response.getWriter().print(ServiceFactory.getRuntimeService().getRootDir() + File.separator + "bin" + File.separator + heapDumpId + ".hprof");
		}
	}

	//use the monitoring service hook to call GC
	private void invokeGC(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String action = request.getParameter("action");
		if(!validateParameter("action", action, response))
			return;
		// Prints "true" only when the service exists and callGC returned normally; a missing
		// service or an exception prints "false".
		if("take".equals(action)){
			boolean gcDone = false;
			try {
				MonitoringService ms = ServiceFactory.getMonitoringService();
				if(ms!=null){
					ms.callGC();
					gcDone = true;
				}
			} catch (Exception ex) {
				gcDone = false;
			}
			response.getWriter().print(String.valueOf(gcDone));
		}
	}
	
	// do memory monitoring module related work here
	private void invokeMemoryMonitoringModule(HttpServletRequest request, HttpServletResponse response) throws IOException{
		String scope = request.getParameter("scope");
		if(!validateParameter("scope", scope, response))
			return;
		if("server".equals(scope)){
			response.getWriter().print(JSONConverter.toJson(MemoryMonitor.INSTANCE.getServerScopeMemoryUsed(true)));
		} else if("application".equals(scope)){
			response.getWriter().print(JSONConverter.toJson(MemoryMonitor.INSTANCE.getAllApplicationScopeMemoryUsed()));
		} else if("session".equals(scope)){
			response.getWriter().print(JSONConverter.toJson(ActiveRequestMonitor.INSTANCE.getAllActiveSessions(null)));
		} else if("all".equalsIgnoreCase(scope)) {
			response.getWriter().print(JSONConverter.toJson(MemoryMonitor.INSTANCE.getMemoryUtilizationSummary()));
		}
	}
	
	// do code profiler related work here
	private void stopCodeProfilerModule(HttpServletRequest request, HttpServletResponse response)throws IOException{
		String event = request.getParameter("event");
		if(!validateParameter("event", event, response))
			return;
		// parseBoolean gives false for a missing value or anything but "true" in any case.
		boolean profileMemory=Boolean.parseBoolean(request.getParameter("profile_memory"));
		// A successful stop restores the setting kept from before profiling switched it on.
		boolean isMemoryMonitoringOn = Configuration.INSTANCE.getMemoryMonitoringToRestore();
		if(profileMemory){
			Configuration.INSTANCE.getMonitorSettings().setCfMemoryMonitoringEnabled(profileMemory);
			Configuration.INSTANCE.setMemoryProfilerOn(profileMemory);
			MemoryTrackerProxy.setEnabled(profileMemory);
		}
		String userName=request.getParameter("username");
		if(!validateParameter("username", userName, response))
			return;
		logger.debug("event? "+event+" memory monitoring enabled? "+profileMemory);
		// The printed code tells the caller the outcome: 2 means no profiling is running, 1 means
		// the running profile id does not start with this user name, 0 means profiling stopped.
		if(!Configuration.INSTANCE.isCodeProfilerOn()){
			logger.debug("profiling is not running..unable to stop");
			//profiling has already been stopped...user did not stop it
			response.getWriter().print(2);
		}else if(!Configuration.INSTANCE.getProfileId().startsWith(userName)) {
			logger.debug("Unauthorized : Profiling with id "+Configuration.INSTANCE.getProfileId()+" can't be stopped by user "+userName);
			//profiling can only be stopped by the user who started it
			response.getWriter().print(1); 
		}else{
			// After stopping, memory monitoring and the tracker go back to the saved setting and
			// the memory-profiler flag is cleared.
			Configuration.INSTANCE.stopProfiling();
			Configuration.INSTANCE.getMonitorSettings().setCfMemoryMonitoringEnabled(isMemoryMonitoringOn);
			Configuration.INSTANCE.setMemoryProfilerOn(false);
			MemoryTrackerProxy.setEnabled(isMemoryMonitoringOn);
			logger.debug("Profiling with id "+Configuration.INSTANCE.getProfileId()+ " is off..");
			response.getWriter().print(0);
		}
	
	}
	
	private void startCodeProfilerModule(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		
		String event = request.getParameter("event");
		String[] urlList = null;
		// The body is parsed as a JSON list of strings before the event is checked, so it is read
		// on every call, including ones whose event matches no branch.
		List<String> inputList = getURLAndApplicationList(request, response);
		if("START".equals(event)){
			String profileType = request.getParameter("profile_type");
			// A missing threshold becomes zero; a non-numeric value throws NumberFormatException,
			// which doPost logs and answers with status 500.
			String threshold = request.getParameter("threshold") == null ? "0" : request.getParameter("threshold");
			long responseTimeThreshold = Long.parseLong(threshold); 
			String[] appsList = null;
			if("application".equals(profileType)){
				// An application profile always yields a non-null array, even if empty, so an
				// empty body still starts APPLICATION profiling with an empty list.
				appsList = inputList.toArray(new String[0]);
			}else if("url".equals(profileType)){
				// URL profiling needs a non-empty list; an empty one leaves urlList null and, with
				// appsList also null, the run falls through to SERVER-wide profiling.
				if(!inputList.isEmpty()){
					urlList = inputList.toArray(new String[0]);
				}
			}
			boolean profileMemory=Boolean.parseBoolean(request.getParameter("profile_memory"));
			// The current memory setting is saved before profile_memory may override it, so the
			// stop handler can put it back.
			Configuration.INSTANCE.keepMemoryMonitoringSetting();
			if(profileMemory){
				Configuration.INSTANCE.getMonitorSettings().setCfMemoryMonitoringEnabled(profileMemory);
				Configuration.INSTANCE.setMemoryProfilerOn(profileMemory);
				MemoryTrackerProxy.setEnabled(profileMemory);
			}
			String userName=request.getParameter("username");
			if(!validateParameter("username", userName, response))
				return;
			// The id starts with the user name and a colon, which the stop handler checks with
			// startsWith; for example user "ops" gets "ops:" followed by a random UUID.
			String profilingId = userName+":"+UUID.randomUUID().toString();
			logger.debug("event? "+event+" memory monitoring enabled? "+profileMemory);
			// Only one profile runs at a time: while one is running, the existing id is returned
			// and no new profile starts.
			if(Configuration.INSTANCE.isCodeProfilerOn()){
				response.getWriter().print(Configuration.INSTANCE.getProfileId());
				logger.debug("Profiling with id "+profilingId+" is on.."+Configuration.INSTANCE.getProfileId());
			}else{
				// A URL list wins over an application list, and with neither the whole server is
				// profiled.
				if(urlList != null){
					Configuration.INSTANCE.startProfiling("URL", profilingId, responseTimeThreshold);
					Configuration.INSTANCE.setListToProfile(urlList);
					logger.debug("Profiling with URL List "+Arrays.toString(urlList));
				}
				else if(appsList != null){
					Configuration.INSTANCE.startProfiling("APPLICATION", profilingId, responseTimeThreshold);
					Configuration.INSTANCE.setListToProfile(appsList);
					logger.debug("Profiling with application List ");
				}
				else{
					Configuration.INSTANCE.startProfiling("SERVER", profilingId, responseTimeThreshold);
					logger.warn("Server level code profiling is ON ");
				}
				response.getWriter().print(profilingId);
			}
		}else if("add_url".equals(event)){

			// With no profiling running, the call only logs and writes no body.
			if(!Configuration.INSTANCE.isCodeProfilerOn()){
				logger.error("Profiling is not on.");
			}else{
				// The parsed strings are handed to setListToProfile and the running profile id is
				// printed; an empty body changes nothing and prints nothing.
				if(!inputList.isEmpty()){
					urlList = inputList.toArray(new String[0]);
					Configuration.INSTANCE.setListToProfile(urlList);
					response.getWriter().print(Configuration.INSTANCE.getProfileId());
				}
			}
		}
	}

	/**
	 * Reads the body the same way as getESList, with lines joined and no separator, but maps the
	 * JSON nodes to plain strings.
	 */
	private List<String> getURLAndApplicationList(HttpServletRequest request, HttpServletResponse response)throws ServletException{
		StringBuffer jb = new StringBuffer();
        String line = null;
        try {
            BufferedReader reader = request.getReader();
            while ((line = reader.readLine()) != null)
                jb.append(line);
        } catch (Exception e) { throw new ServletException("Error reading the post message"); }
		return JSONConverter.getAllNodes(JSONConverter.INSTANCE.toJsonNode(jb.toString()), null, String.class);
	}
	
	private void invokePingModule(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String event = request.getParameter("event");
		if(!validateParameter("event", event, response))
			return;
		if("update_config".equals(event)){
			String filterId = request.getParameter("global_filter");
			String action = request.getParameter("action");
			if(!validateParameter("action", action, response))
				return;
			String settingType = request.getParameter("setting_type");
			logger.debug("pinged CF Server from PMT "+filterId+" "+action+" "+settingType);
			//Restoring the global filter falls back to the configured settings id
			if("global".equals(filterId) && !action.isEmpty() && action.equals("restore"))
				filterId = Configuration.INSTANCE.getConfigId();
			if("monitor_settings".equals(settingType)){
				// Updating monitor settings also clears the heartbeat-started flag on the
				// monitoring service.
				Configuration.INSTANCE.updateMonitorSettings(filterId);
				ServiceFactory.getMonitoringService().updateHeartBeatStartedFlag(false);
			}else if(StringUtils.startsWith(settingType, "alert:")){
				Configuration.INSTANCE.updateAlertSettings(filterId, settingType);
			}else if("generic_settings".equals(settingType)){
				Configuration.INSTANCE.updateGenericSettings(filterId);
			}
			logger.trace(settingType+" settings for global filter "+filterId);
		}else if("remove_from_group".equals(event)){
			logger.debug("removed this node from group "+Configuration.INSTANCE.getGroupId());
			// Group id and name are cleared before the static list is emptied and rebuilt, so
			// updateStaticMetrics writes the metrics with no group.
			Configuration.INSTANCE.setGroupId(null);
			Configuration.INSTANCE.setGroupName(null);
			//Clear the entire list
			Configuration.INSTANCE.clearStaticList();
			//Insert static metrics for group id null
			TaskScheduler.INSTANCE.updateStaticMetrics();
		}else if("add_to_group".equals(event)){
			String groupDtl=request.getParameter("group_id");
			// group_id must be "id:name"; without a colon the index access throws and the error is
			// logged and answered with status 500.
			String groupId=groupDtl.split(":")[0];
			// Only the first two colon-separated parts are used: "g1:Web" gives id "g1" and name
			// "Web", while "g1:Web:x" drops ":x"; a missing group_id throws and doGet answers 500.
			String groupName=groupDtl.split(":")[1];
			Configuration.INSTANCE.setGroupId(groupId);
			Configuration.INSTANCE.setGroupName(groupName);
			//Update static metrics
			TaskScheduler.INSTANCE.updateStaticMetrics();
			logger.debug("Added this node to group "+groupId);
		}else if("update_group_name".equals(event)){
			String groupDtl=request.getParameter("group_id");
			// Same "id:name" split and failure cases as add_to_group, followed by the same metrics
			// refresh.
			String groupId=groupDtl.split(":")[0];
			String groupName=groupDtl.split(":")[1];
			Configuration.INSTANCE.setGroupId(groupId);
			Configuration.INSTANCE.setGroupName(groupName);
			//Update static metrics
			TaskScheduler.INSTANCE.updateStaticMetrics();
			logger.debug("Group name changed for  "+groupId);
		} else if(Fields.EVENT_REMOVE_APPLICATION.equals(event)){
			// Application and site names are passed on as sent, without the pattern check.
			String appName = request.getParameter(Fields.APPLICATION_NAME);
			Configuration.INSTANCE.removeApplication(appName);
		} else if(Fields.EVENT_REMOVE_SITE.equals(event)){
			String siteName = request.getParameter(Fields.SITE_NAME);
			Configuration.INSTANCE.removeSite(siteName);
		}
	}
	
	private void invokeThreadDumpModule(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Both parameters are checked before the action is compared, so a bad user name fails even
		// for an action that does nothing.
		String action = request.getParameter("action");
		if(!validateParameter("action", action, response))
			return;
		String userName = request.getParameter("username");
		if(!validateParameter("username", userName, response))
			return;
		if("take".equals(action)){
			try{
				Map<String, Map<String, Object>> threadDumpOverview = ThreadDumpUtil.getInstance().takeThreadDumpAndPushToES(userName, null);
				response.getWriter().print(JSONConverter.toJson(threadDumpOverview));
			}catch(Exception e){
				// A failed dump answers 417, not the 500 from doGet's catch, and writes no body.
				response.setStatus(HttpServletResponse.SC_EXPECTATION_FAILED);
				logger.error("Error while taking thread dump",e);
			}
		}	
	}

	private void invokeActiveMonitoringModule(HttpServletRequest request, HttpServletResponse response) throws IOException{
		String action = request.getParameter("action");
		if(!validateParameter("action", action, response))
			return;
		if("fetch_active_requests".equals(action)){
			response.getWriter().print(JSONConverter.toJson(ActiveRequestMonitor.INSTANCE.getAllActiveRequests()));
		} else if("kill_cf_thread".equals(action)){
			String threadName = request.getParameter("cf_thread_name");
			if(!validateParameter("cf_thread_name", threadName, response))
				return;
			String threadType = request.getParameter("thread_type");
			if(!validateParameter("thread_type", threadType, response))
				return;
			// The thread name and type are passed as validated strings, and whatever the monitor
			// returns is printed as JSON.
			response.getWriter().print(JSONConverter.toJson(ActiveRequestMonitor.INSTANCE.abortCFThread(threadName, threadType)));
		} else if("stack_trace".equals(action)){
			String threadName = request.getParameter("request_thread_name");
			if(!validateParameter("request_thread_name", threadName, response))
				return;
			response.getWriter().print(JSONConverter.toJson(ActiveRequestMonitor.INSTANCE.getActiveRequestStackTrace(threadName)));
		} else if("stack_trace_thread".equals(action)){
			String threadName = request.getParameter("stack_trace_thread");
			if(!validateParameter("stack_trace_thread", threadName, response))
				return;
			String threadType = request.getParameter("thread_type");
			if(!validateParameter("thread_type", threadType, response))
				return;
			// ThreadType.valueOf needs the exact constant name; an unknown value throws
			// IllegalArgumentException, which doGet turns into a 500.
			response.getWriter().print(JSONConverter.toJson(ActiveRequestMonitor.INSTANCE.getActiveThreadStackTrace(threadName,ThreadType.valueOf(threadType))));
		}  else if("kill_request".equals(action)) {
			boolean abortRequest = true;
			String threadName = request.getParameter("request_thread_name");
			if(!validateParameter("request_thread_name", threadName, response))
				return;
			// The printed value is the constant true, so any call that returns without throwing
			// reports true.
			ActiveRequestMonitor.INSTANCE.abortRequest(threadName);
			response.getWriter().print(abortRequest);
		} else if("fetch_active_cf_threads".equals(action)) {
			response.getWriter().print(JSONConverter.toJson(ActiveRequestMonitor.INSTANCE.getAllActiveCFThreads()));
		} else if("fetch_active_callable_threads".equals(action)) {
			response.getWriter().print(JSONConverter.toJson(ActiveRequestMonitor.INSTANCE.getAllActiveCallableThreads()));
		} else if("fetch_active_queries".equals(action)) {
			response.getWriter().print(JSONConverter.toJson(ActiveRequestMonitor.INSTANCE.getActiveQueries()));
		} else if("fetch_active_session".equals(action)) {
			response.getWriter().print(JSONConverter.toJson(ActiveRequestMonitor.INSTANCE.getAllActiveSessions(null)));
		}
	}
	
	/**
	 * On a mismatch the method writes 500 and a localized message naming the parameter and its
	 * value, and returns false; each caller must return right away so no second body is written.
	 */
	private boolean validateParameter(String paramName, String paramValue, HttpServletResponse response) throws IOException {
		// a missing parameter is reported as unrecognized input
		boolean match = paramValue != null && PARAMETER_PATTERN.matcher(paramValue).find();
		if(!match){
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			response.getWriter().print(RB.getString(PMSGenericServlet.class, "uncrecognizedInput", paramName, paramValue));
		}
		return match;
	}

	public void destroy() {
		
	}
	
	/**
	 * Names shared by doPost and the ping handler: request parameter keys, event values and the
	 * protocol value that marks HTTPS during setup.
	 */
	static final class Fields{
		static final String EVENT_REMOVE_APPLICATION = "remove_application";
		static final String EVENT_REMOVE_SITE = "remove_site";
		static final String APPLICATION_NAME = "application_name";
		static final String SITE_NAME = "site_name";
		static final String HTTPS="https";
		static final String PROTOCOL="protocol";
	}
	
}
