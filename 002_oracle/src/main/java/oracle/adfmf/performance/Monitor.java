package oracle.adfmf.performance;

import java.util.Stack;
import java.util.logging.Level;

import oracle.adfmf.framework.api.JSONSerializable;
import oracle.adfmf.json.JSONObject;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.CountLogRecord;
import oracle.adfmf.util.logging.PerfMonLogRecord;
import oracle.adfmf.util.logging.StartLogRecord;
import oracle.adfmf.util.logging.StopLogRecord;

/**
 * {@oj.exclude}
 * Utility class for measuring the performance time of various key operations by recording the number of observations and
 * the mean execution time. Individual observations are only logged when the performance monitoring
 * logger is loggable at this monitor's level.
 * 
 * <p>Statistics can be logged via MonitorFactory.dumpStatistics or calculated using getObservations() and 
 * getMean().</p>
 * Supported types of monitors:
 * <ul>
 * <li>Timing - Use either the start() and stop() method or start(long) and
 *   addObservation()
 * <li>Count - Use the addObservation(double) method to count the number of
 *   events or items</ul>
 * 
 * <p>
 * For use by container only.
 * <p>
 */
public class Monitor extends StopWatch implements JSONSerializable {
    private static final String STOP         = "PERFMON-JAVA STOP: ";
    private static final String START        = "PERFMON-JAVA START: ";
    private static final String COUNT        = "PERFMON-JAVA COUNT: ";
    private static final String MONITOR_PREFIX = "Monitor '";
    private static final String DESCRIPTION_PREFIX = "' description: '";
    private static final String OBSERVATIONS = "'  observations: ";
    private static final String MEAN         = "  mean: ";
    private static final String SD   = " standard deviation: ";

    private MonitorId _id;
    private String   _description;
    private long     _observations = 0;
    private double     _sumTime        = 0.0;
    private double     _sumTimeSquare  = 0.0;

    /**
     * Start times are pushed only while observations are loggable; logStop pops the most recent
     * one, so nested start and stop pairs match last in, first out.
     */
    private Stack<Long> _startTimes;

    public Monitor(String id, Level level, String description) {
      // Timing does not begin at construction; a start time of 0 means the monitor was never
      // started.
      super(false);      
        if (id == null) {
            throw new IllegalArgumentException();
        }
        _id = new MonitorId(id, level);
        _description = description;
    }
  
    public Monitor(MonitorId id, String description){
      super(false);    
        if (id == null) {
            throw new IllegalArgumentException();
        }
        _id = id;
        _description = description;
    }

    /**
     * Monitor ID.
     * 
     * @return Identification object for this monitor.
     */
    public MonitorId getId() {
        return _id;
    }

    public void setId(MonitorId id) {
        this._id = id;
    }

    /**
     * Logging level at which this performance monitor will report its 
     * observations.
     * 
     * @return logging level of this performance monitor
     */
    public Level getLevel() {
        return _id.getLevel();
    }

    /**
     * Description that goes along with the identifier associated with this 
     * performance monitor - used to report what observations are counted by 
     * this performance monitor.
     * 
     * @return description for the data captured by this performance monitor
     */
    public String getDescription() {
        return _description;
    }

    /**
     * Computes the number of milliseconds since start() or start(long) was last called, and 
     * adds that number to the totals to be used in calculations. This is the
     * equivalent of <tt>monitor.stop()</tt>.
     */
    public void addObservation() {
        addObservationImp(stop());
    }

    /**
     * Add an observation for the monitor. Pass in the elapsed time of an
     * operation (if the monitor is timing code) or the number of events or 
     * items (if the monitor is counting). Calls to addObservation(double duration)
     * will be logged as count observations.
     * 
     * @param duration time or count to include in the system statistics
     * 
     * @see #addObservation(long, double)
     */
    public void addObservation(double duration) {
        // Logged as a count rather than a stop, and the start time is neither read nor checked.
        logCount(duration);
        addObservationImp(duration);
    }

    /**
     * Add an observation for the monitor. Pass in the stop time and duration of an
     * operation. Calls to addObservation(long stopTime, double duration)
     * will be logged as stop observations.
     * 
     * @param stopTime stop time in previously measured milliseconds
     * @param duration elapsed time in milliseconds
     * 
     * @see #addObservation(double)
     */
    public synchronized void addObservation(long stopTime, double duration) {
        long startTime = checkStartTime();

        // Example: start 1000, duration 250 and stop 1300 do not match, so the stop is logged as
        // 1250. A start time of 0 skips stop logging, but the duration is still counted.
        if ((startTime > 0) && (startTime + duration != stopTime)) {
            // Start time plus the duration does not match the stop time, so use start time + duration as stop time.
            long st = (long) (startTime + duration);
            Utility.PerformanceMonitorObservationsReported.severe(
                    "Monitor " + _id + " was started at " + startTime + " and took " + duration +
                    "ms. Stop time must be " + st + " and not " + stopTime + ".");
            logStop(st, startTime, duration);
        } else if (startTime > 0) {
            logStop(stopTime, startTime, duration);
        }

        addObservationImp(duration);
    }

    /** Updates the total time */
    private synchronized void addObservationImp(double duration) {
        // Keeping the sum of squares lets the standard deviation be derived without storing each
        // observation.
        _sumTime += duration;
        _sumTimeSquare += duration * duration;
        _observations++;
    }

    /**
     * @return number of observations made
     */
    public long getObservations() {
        return _observations;
    }

    /** 
     * Calculates the mean execution time from all the observations.
     * 
     * @return mean value of observations
     */
    public double getMean() {
        // With no observations this is 0.0 / 0, which yields NaN.
        return _sumTime / _observations;
    }

    protected double getStandardDeviation() {
        // Sample variance from the running sums. Example: observations 2 and 4 give a sum of 6,
        // squares summing to 20 and a mean of 3, so (20 - 2 * 9) / 1 = 2 and a deviation of about
        // 1.41. With zero or one observation the result is NaN.
        double var = (_sumTimeSquare - _observations * (getMean() * getMean()))
                / (_observations - 1);

        return Math.sqrt(var);
    }

    public synchronized long start() {        
        long startTime = super.start();
        logStart(startTime);
      
        return startTime;
    }
  
    public synchronized long start(long startTime) {
        long st = super.start(startTime);
        
        logStart(st);
        
        return st;
    }
  
    public synchronized double stop(){
        // An unstarted monitor is reported here, but the elapsed time is still returned, measured
        // from a start time of 0.
        long startTime = checkStartTime();

        double milli = super.stop();

        if (startTime > 0) {
            logStop(getStopTime(), startTime, milli);   
        }

        return milli;
    }
    
    /**
     * A start time of 0 means neither start method set it; this is logged as severe but nothing is
     * thrown.
     */
    private long checkStartTime() {
        long startTime = getStartTime();
        
        if (startTime == 0)
            Utility.PerformanceMonitorObservationsReported.severe("Monitor " + _id + " was never started, so it "
                    + "cannot be stopped");

        return startTime;
    }
    
    private void logStart(long startTime) {
        if(Utility.PerformanceMonitorObservationsReported.isLoggable(getLevel())){
            if(_startTimes == null){
                _startTimes = new Stack<Long>();
            }
          
            _startTimes.add(startTime);
          
            long id = Thread.currentThread().getId();
            String instanceData = _id.getInstanceData();
          
            PerfMonLogRecord lr = new StartLogRecord(START + "[thread=" + id + "] " + instanceData + " (" + _description + ") at " + startTime, getId(), startTime);
        
            lr.setSourceMethodName("start");
            lr.setSourceClassName(getClass().getName());
            Utility.PerformanceMonitorObservationsReported.log(lr);
        }  
    }
    
    private void logStop(long stopTime, long startTime, double duration) {
        if(Utility.PerformanceMonitorObservationsReported.isLoggable(getLevel())){
            long st = startTime;
            // Falls back to the caller's start time when nothing was pushed, which happens when
            // logging was not enabled at start.
            if (_startTimes != null && !_startTimes.empty()) {
                st = _startTimes.pop();
            }
          
            long id = Thread.currentThread().getId();      
            String instanceData = _id.getInstanceData();
          
            PerfMonLogRecord lr = new StopLogRecord(STOP + "[thread=" + id + "] " + instanceData + " (" + _description + ") took: " + duration + "ms (started at " + st + ")", getId(), stopTime, st, duration);
                    
            lr.setSourceMethodName("stop");
            lr.setSourceClassName(getClass().getName());
            Utility.PerformanceMonitorObservationsReported.log(lr);
        }
    }
    
    private void logCount(double count) {
        if(Utility.PerformanceMonitorObservationsReported.isLoggable(getLevel())){
            long id = Thread.currentThread().getId();     
              
            PerfMonLogRecord lr = new CountLogRecord(COUNT + "[thread=" + id + "] " + _id + " (" + _description + ") count: " + count, getId(), count);

            lr.setSourceMethodName("addObservation");
            lr.setSourceClassName(getClass().getName());
            Utility.PerformanceMonitorObservationsReported.log(lr);      
        }
    }
  
    public String toString() {
        StringBuilder sb = new StringBuilder(MONITOR_PREFIX);

        sb.append(MonitorFactory.getApplicationIdWithDot());    
        sb.append(_id);
        
        // The description must be non-null here; the N/A placeholder is left out of the text.
        if (!_description.equals(MonitorFactory.NO_DESCRIPTION_AVAILABLE)) {
            sb.append(DESCRIPTION_PREFIX);
            sb.append(_description);            
        }
        sb.append(OBSERVATIONS);
        sb.append(getObservations());
        sb.append(MEAN);
        sb.append(getMean());
        sb.append(SD);
        sb.append(getStandardDeviation());

        return sb.toString();
    }
  
    public Object toJSON() throws Exception {
        JSONObject json = new JSONObject();
        json.put("id", _id);
        json.put("description", _description);
        json.put("observations", _observations);
        json.put("mean", getMean());
        json.put("std", getStandardDeviation());
        
        return json;
    }
}
