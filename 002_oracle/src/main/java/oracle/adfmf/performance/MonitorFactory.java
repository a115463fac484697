package oracle.adfmf.performance;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import oracle.adfmf.framework.FeatureContext;
import oracle.adfmf.util.HOTS;
import oracle.adfmf.util.Utility;

/**
 * {@oj.exclude}
 * Factory for getting instances of {@code Monitor} objects. 
 * 
 * <p>Monitor objects provide timing, counts, standard deviation, and averages.
 * Monitors are cached by their {@code MonitorId}, so all calls using the same
 * identifier group their data.
 * 
 * <p>A {@code MonitorID} object can be used to narrow the scope of the user's
 * identifier or to store the story which this monitor gathers performance statistics.
 * 
 * <p>Only monitors logged at the same level or at a lower level will report 
 * their statistics.
 * 
 * <p>For use by container only.
 * @see Monitor
 *
 */
public class MonitorFactory {
    public static final String DOT = ".";
    private static final String CONTAINER_ID = "Container";
    private static final String EMBEDDED_ID = "Embedded";
    public static final String NO_DESCRIPTION_AVAILABLE = "N/A";
    
    /**
     * careful, when updating below property names, use lower case
     */
    public static final String MONITOR_GLOBALLOCKS_ENABLED_CVM_PROPERTY = 
        "monitor.globallocks.enabled";
    
    /**
     * Must be a whole number
     * 
     * If this value is > 0 then statistics are dumped every X seconds.
     */
    private static final String MONITOR_REPORT_INTERVAL_PROPERTY = 
        "monitor.statistic.report.interval";
    
    /**
     * Seconds; one hour unless the system property overrides it.
     */
    private static final String DEFAULT_MONITOR_REPORT_INTERVAL = "3600";
  
    /** 
     * The category for all UserSpace (aka application) related performance statistics. 
     */
    public static final String PERFMON_CATEGORY_USER_SPACE = "UserSpace";
    
    /** The category for all framework related performance statistics. */
    public static final String PERFMON_CATEGORY_FRAMEWORK = "framework";

    /** The category for all framework initialization related performance statistics. */
    public static final String PERFMON_CATEGORY_FRAMEWORK_INIT = PERFMON_CATEGORY_FRAMEWORK +
      ".initialization";

    /** The category for all framework authentication related performance statistics. */
    public static final String PERFMON_CATEGORY_FRAMEWORK_AUTH = PERFMON_CATEGORY_FRAMEWORK +
      ".authentication";

    /** The category for all framework related getEnvironment performance statistics. */
    public static final String PERFMON_CATEGORY_FRAMEWORK_GET_ENV =
        PERFMON_CATEGORY_FRAMEWORK + ".getEnvironment";
    
    /** The category for all framework updateApplicationInfo related performance statistics. */
    public static final String PERFMON_CATEGORY_FRAMEWORK_UPDATE_APPINFO = 
        PERFMON_CATEGORY_FRAMEWORK + ".updateApplicationInfo";
    
    /** The category for all navigation related performance statistics. */
    public static final String PERFMON_CATEGORY_NAVIGATION = "Navigation";

    /** The category for all serialization related performance statistics. */
    public static final String PERFMON_CATEGORY_SERIALIZATION = 
        "Serialization";
    
    /** The category for all JSON serialization related performance statistics. */
    public static final String PERFMON_CATEGORY_SER_JSON = 
        PERFMON_CATEGORY_SERIALIZATION + ".JSON";

    /** The category for all generic java object -> JSON serialization related performance statistics. */
    public static final String PERFMON_CATEGORY_SER_GENERIC_TYPE = 
        PERFMON_CATEGORY_SERIALIZATION + ".GenericType";
    
    /** The category for all DataModel related performance statistics. */
    public static final String PERFMON_CATEGORY_MODEL = "Model";

    /** 
     * The category for all DataModel loadBundle related performance statistics. 
     */
    public static final String PERFMON_CATEGORY_MODEL_LOAD_BUNDLE = 
        PERFMON_CATEGORY_MODEL + ".LoadBundle";

    /** 
     * The category for all DataModel Value Accessors performance statistics. 
     */
    public static final String PERFMON_CATEGORY_MODEL_VALUE_ACCESSORS = 
        PERFMON_CATEGORY_MODEL + ".ValueAccessors";
    
    /** 
     * The category for all bound components related performance statistics.
     */
    public static final String PERFMON_CATEGORY_BINDINGS = "Bindings";
    
    /** The category for all bound components related binding providers performance statistics. */
     public static final String PERFMON_CATEGORY_BIND_PROVIDERS = PERFMON_CATEGORY_BINDINGS + 
         ".Providers";
     
     /** The category for all binding providers refresh performance statistics. */
      public static final String PERFMON_CATEGORY_BIND_PROV_REFRESH = PERFMON_CATEGORY_BIND_PROVIDERS + 
          ".Refresh";
      
     /** The category for all binding providers event filtering performance statistics. */
       public static final String PERFMON_CATEGORY_BIND_PROV_FILTER_EVENTS = PERFMON_CATEGORY_BIND_PROVIDERS + 
           ".FilterEvents";
    
    /** The category for all web service related performance statistics. */
    public static final String PERFMON_CATEGORY_WEB_SERVICES = "WebServices";

    /** The category for all web service post related performance statistics. */
    public static final String PERFMON_CATEGORY_WS_POST = PERFMON_CATEGORY_WEB_SERVICES + 
        ".Post";

    /** The category for all web service REST related performance statistics. */
    public static final String PERFMON_CATEGORY_WS_REST = PERFMON_CATEGORY_WEB_SERVICES + 
        ".REST";
    
    /** 
     * The category for all global lock related performance statistics.
    */    
    public static final String PERFMON_CATEGORY_GLOBAL_LOCK = "GlobalLock";
    
    /** The category for all request related performance statistics. */
    public static final String PERFMON_CATEGORY_REQUEST = "request";
    /** The category for all request invocation related performance statistics. */
    public static final String PERFMON_CATEGORY_REQUEST_INVOKE =
      PERFMON_CATEGORY_REQUEST + ".invoke";
    /** The category for all request processing related performance statistics. */
    public static final String PERFMON_CATEGORY_REQUEST_PROCESS =
      PERFMON_CATEGORY_REQUEST + ".process";
    /** The category for all request received related performance statistics. */
    public static final String PERFMON_CATEGORY_REQUEST_IN =
      PERFMON_CATEGORY_REQUEST + ".in";
    /** The category for all request sent related performance statistics. */
    public static final String PERFMON_CATEGORY_REQUEST_OUT =
      PERFMON_CATEGORY_REQUEST + ".out";

    public static final String PERFMON_CATEGORY_COUNT_ID = "count";

    public final static String PUSH_VARIABLE_ID = "adf.mf.api.pushVariable";
    public final static String POP_VARIABLE_ID = "adf.mf.api.popVariable";
    public final static String AMX_NODE_INIT_ID = "adf.mf.api.amx.AmxNode.prototype.init";

    private static final String PUSH_VARIABLE_DESCRIPTION = "Create top-level variable";
    private static final String POP_VARIABLE_DESCRIPTION = "Pop top-level variable";
    private static final String AMX_NODE_INIT_DESCRIPTION = "Initialize AMX";
                
    public static final Map<String, String> MONITOR_DESCRIPTIONS =
        new ConcurrentHashMap<String, String>();

    static
    {
        MONITOR_DESCRIPTIONS.put(POP_VARIABLE_ID, POP_VARIABLE_DESCRIPTION);
        MONITOR_DESCRIPTIONS.put(PUSH_VARIABLE_ID, PUSH_VARIABLE_DESCRIPTION);
        MONITOR_DESCRIPTIONS.put(AMX_NODE_INIT_ID, AMX_NODE_INIT_DESCRIPTION);
    }

    private static final String STATS        = "PERFMON-JAVA STATS: ";
    
    private static MonitorFactory _sInstance = null;
    /**
     * Dump interval in milliseconds; 0 ends the reporting thread after its current sleep.
     */
    private static volatile long _sDumpInterval = 0;
    /**
     * Kept with a trailing dot so Monitor.toString can prefix ids directly, e.g.
     * application.f1.Container.a.
     */
    private static String _sApplicationId = "application" + DOT;
    
    private ConcurrentHashMap<MonitorId, Monitor> _monitors;
    
    private MonitorFactory() {
        _monitors = new ConcurrentHashMap<MonitorId, Monitor>();
        // Starting the reporting thread here means it is configured once, when the singleton is
        // first built.
        configureMonitorThread();
    }

    static String getApplicationIdWithDot() {
        return _sApplicationId;
    }

    public static void setApplicationId(String aid) {
        // Example: setApplicationId("app") stores "app.".
        _sApplicationId = aid + DOT;
    }

    /**
     * Example: feature f1 in the container gives f1.Container, with no trailing dot.
     */
    public static String getIdPrefix() {
        StringBuilder buffer = new StringBuilder();
       
        buffer.append(FeatureContext.getCurrentFeatureId()).append('.');
        
        if (Utility.isRunningOnEmbeddedSide())
        {
            buffer.append(EMBEDDED_ID);
        }
        else
        {
            buffer.append(CONTAINER_ID);
        }

        return buffer.toString();
    }
    
    /**
     * internal usage only - gets MonitorFactory singleton object
     * @return MonitorFactory singleton object
     */
    public static synchronized MonitorFactory getInstance() {
        // Lazy creation under the class lock, so only one factory and one reporting thread are
        // made.
        if (_sInstance == null) {
            _sInstance = new MonitorFactory();
        }
    
        return _sInstance;
    }
    
    /**
     * Get a monitor for doing simple timings. For advanced usage, custom loggers
     * can be plugged into core framework components in order to receive timing 
     * data. A "count" observation should only be logged against a monitor t
     * hat does not also collect timing statistics. The monitor returned contains
     * just the name passed in within this method. All calls using the same name
     * will group their data.
     * @param id - identifier for grouping the statistics for timing/counts
     * @return Monitor object that can be used for adding timing data.
     * 
     * @see Monitor
     * @see Monitor#addObservation()
     * @see Monitor#addObservation(double)
     */
    public Monitor getGlobalMonitor(String id){
        // Global monitors report at FINER and carry the N/A description, which Monitor.toString
        // leaves out.
        return getMonitor(id, Level.FINER, NO_DESCRIPTION_AVAILABLE);
    }
    
    /**
     * Get a monitor for doing simple timings. For advanced usage, custom loggers
     * can be plugged into core framework components in order to receive timing 
     * data. A "count" observation should only be logged against a monitor t
     * hat does not also collect timing statistics. The monitor returned contains
     * just the name passed in within this method. All calls using the same name
     * will group their data.
     * @param id - identifier for grouping the statistics for timing/counts
     * @param level - level of logger (FINE, INFO, etc)
     * @param description - this describes how the timing data is meaningful
     * @return Monitor object that can be used for adding timing data.
     * 
     * @see MonitorId
     * @see Monitor
     * @see Monitor#addObservation()
     * @see Monitor#addObservation(double)
     */
    public Monitor getMonitor(String id, Level level, String description) {
        return getMonitor(new MonitorId(id, level), description);
    }
    
    /**
     * Get a monitor for doing simple timings. For advanced usage, custom loggers
     * can be plugged into core framework components in order to receive timing 
     * data. A "count" observation should only be logged against a monitor t
     * hat does not also collect timing statistics. The monitor returned contains
     * just the name passed in within this method. All calls using the same name
     * will group their data.
     * @param id - identifier for grouping the statistics for timing/counts
     * @param instanceName - instance details about where this specific monitor is 
     *   used within the system (e.g. could be name of class)
     * @param level - level of logger (FINE, INFO, etc)
     * @param description - this describes how the timing data is meaningful
     * @return Monitor object that can be used for adding timing data.
     * 
     * @see MonitorId
     * @see Monitor
     * @see Monitor#addObservation()
     * @see Monitor#addObservation(double)
     */
    public Monitor getMonitor(String id, String instanceName, 
                              Level level, String description) {
        return getMonitor(new MonitorId(id, instanceName, level), description);
    }
    
    /**
     * Get a monitor without a description.
     * @param id - identifier for grouping the statistics for timing/counts
     * @param level - level of logger (FINE, INFO, etc)
     * @return Monitor object that can be used for adding timing data.
     */
    public Monitor getMonitor(String id, Level level) {
        return getMonitor(new MonitorId(id, level), NO_DESCRIPTION_AVAILABLE);
    }
    
    /**
     * Creates a monitor object for timing events which uses a hierarchical
     * identifier at runtime in order to generate the MonitorId associated with
     * it in the current implementation. The monitor object is cached based on
     * the monitor id, story name, channel context id, feature context id and 
     * level. If the story name changes the story could group the monitors created
     * in their own story context.
     * 
     * @param ids - String identifiers that are appended with '.' to distinguish
     *             monitors
     * @param level - logging level at which this monitor will record timing
     *                information
     * @param description - this describes how the timing data is meaningful
     * @return Monitor object for keeping timing/counts
     * @see MonitorId
     * @see #getGlobalMonitor(String)
     * @see #getMonitor(String, String, Level, String)
     * @see #getMonitor(String[], Level, String)
     * @see #getMonitor(String, Level, String)
     * @see MonitorId
     * @see Monitor
     * @see Monitor#addObservation()
     * @see Monitor#addObservation(double)
     */
    public Monitor getMonitor(String[] ids, Level level, String description) {
        return getMonitor(new MonitorId(concatIds(ids), level), description);
    }
    
    /**
     * Concatenates a list of strings using a dot in between them.
     * 
     * @param ids - identifiers.
     * @return concatenated string of the identifiers with the dot in between
     *         them as IDs
     */
    public static String concatIds(String ... ids) {
        String s; 
        
        // Null or empty input gives an empty string; a single element is returned unchanged.
        if (ids == null || ids.length == 0) {
            s = "";
        } else {
            StringBuilder sb = new StringBuilder(ids[0]);
        
            // Example: a, b, c becomes a.b.c.
            for (int i = 1; i < ids.length; i++) {                  
                sb.append(DOT).append(ids[i]);              
            }
            
            s = sb.toString();
        }
        
        return s;
    }
        
    /**
     * Gets the monitor corresponding to the passed in monitor id
     *
     * @param id - identification for the monitor
     * @param description - this describes how the timing data is meaningful
     * @return Monitor - this is the internal monitor object corresponding to the passed
     *   in monitor id
     *
     * @see Monitor#getId()
     */
    public Monitor getMonitor(MonitorId id, String description) {
        if (id == null)
            throw new IllegalArgumentException();
        else {
            // Stamps the current story onto the caller's id before lookup; the story is part of
            // equality, so each story gets its own monitor.
            id.setStory(Story.getStoryName());
            
            // check if monitor is already created, if not then create.
            if (!_monitors.contains(id)) {
                // putIfAbsent keeps whichever Monitor was stored first if threads race, so all
                // callers share one instance.
                _monitors.putIfAbsent(id, new Monitor(id, description));
            }
           
            Monitor monitor = _monitors.get(id);
                           
            // Swaps in the caller's id, which equals the stored one, so the returned monitor logs
            // the latest caller's instance data.
            monitor.setId(id);
                                    
            return monitor;
        }
    }
  
    public Collection<Monitor> getMonitors() {
        // Live view of the cache; later additions and clears show through it.
        return _monitors.values();
    }
    
    /**
     * Turns off the statistics reporting timer
     */
    public static void stopReportingStatistics() {
        // Creates the factory, and possibly its reporting thread, if none exists yet.
        MonitorFactory mf = MonitorFactory.getInstance();
        // Zeroing the interval ends the reporting loop after its current sleep; the final dump
        // below runs on the calling thread.
        _sDumpInterval = 0;
    
        // dump statistics one last time
        if (mf != null) {
            mf.dumpStatistics();
        }
    }
    
    /**
     * Starts the Monitor statistics reporting timer
     */
    private void configureMonitorThread() {
        try {
            // Only the embedded side reports periodically; the container side just logs once.
            if(!Utility.isRunningOnEmbeddedSide()){
                // no 'if fine' or 'if info' check because this only occurs once so 
                // there's no harm letting this log out without a level check   
                Utility.PerformanceMonitorReported.info("client side");            
            } else {
                // Interval in seconds; if it is not positive, the timer will not be started
                String interval = System.getProperty(MONITOR_REPORT_INTERVAL_PROPERTY, 
                                                     DEFAULT_MONITOR_REPORT_INTERVAL);
                // Seconds to milliseconds, e.g. 3600 becomes 3,600,000. A non-numeric value throws
                // and is logged in the catch below, and no thread is started.
                _sDumpInterval = Integer.parseInt(interval)*1000;
                
                if (_sDumpInterval > 0) {
                    // no 'if fine' or 'if info' check because this only occurs once so 
                    // there's no harm letting this log out without a level check   
                    Utility.PerformanceMonitorReported.info(STATS + "Monitor statistics will be dumped every " + interval + " seconds.");
                
                    // Create a new thread to wait "dump interval" seconds, and print stats, repeat
                    Thread backgroundThread = new Thread() {
                        public void run() {                     
                            MonitorFactory mf = MonitorFactory.getInstance();
                    
                            // Rechecked on every pass, so stopReportingStatistics ends the loop
                            // after the sleep in progress.
                            while (_sDumpInterval > 0) {
                                try {
                                    // An interrupt only cuts the wait short; statistics are still
                                    // dumped.
                                    Thread.sleep(_sDumpInterval);
                                } catch (InterruptedException e) {
                                    // Do nothing; continue
                                }
                                if (mf != null) {                
                                    mf.dumpStatistics();
                                }
                            }
                        }
                    };
        
                    // Daemon, so this thread does not keep the process alive.
                    backgroundThread.setDaemon(true);
                    backgroundThread.setName("MAF Monitor Thread");
                    backgroundThread.start();
                } else {
                    Utility.PerformanceMonitorReported.info(STATS + "Monitor statistics interval is not configured");
                }           
            }
        } catch (Throwable t) {
            // no 'if fine' or 'if info' check because this only occurs once so 
            // there's no harm letting this log out without a level check          
            Utility.PerformanceMonitorReported.info(STATS + "Monitor statistics interval could not be configured " +
              " - " + t.getLocalizedMessage());
        }
    }
    
    /**
     * Logs the statistics report through the MAF logger.
     */
    public void dumpStatistics() {
        HOTS.checkpoint();
        // Records are written at the logger's own level; each monitor's level only decides whether
        // it is included.
        Level logLevel = Utility.PerformanceMonitorReported.getLevel();

        for (Monitor m : _monitors.values()) {
            if(Utility.PerformanceMonitorReported.isLoggable(m.getLevel())){
                Utility.PerformanceMonitorReported.logp(logLevel, getClass().getName(), 
                                                        "dumpStatistics",
                                                        STATS + m);
            }
        }
    }
    
    public void clearMonitors() {
        // Monitors already handed out keep their data but are no longer reported or returned by
        // getMonitor.
        _monitors.clear();
    }
}
