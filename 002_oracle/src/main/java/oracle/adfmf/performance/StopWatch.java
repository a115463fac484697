package oracle.adfmf.performance;

/**
 * {@oj.exclude}
 * <p>
 * Utility class for measuring the performance time of a set of key operations.
 * Timings are in milliseconds.
 * </p>
 * For use by container only.
 * <p>
 */
public class StopWatch {
    /**
     * 0 means never started; Monitor relies on this to detect a stop without a start.
     */
    private long _startTime = 0;
    private long _stopTime  = 0;

    protected StopWatch(boolean start) {
        if (start) {
            start();
        }
    }

    public StopWatch() {
        start();    
    }

    public synchronized long start() {
        _startTime = System.currentTimeMillis();

        return _startTime;
    }
  
    public synchronized double stop() {
        _stopTime = System.currentTimeMillis();

        return (_stopTime - _startTime);
    }
        
    protected synchronized long start(long startTime) {
        // A start time in the future is ignored, and the previous start time is returned instead.
        if (startTime > System.currentTimeMillis()) {
            // Ignore startTime if it lies in the future
        } else {
            _startTime = startTime;
        }

        return _startTime;
    }
    
    protected long getStartTime(){
        return _startTime;
    }
    
    protected long getStopTime(){
        return _stopTime;
    }
}
