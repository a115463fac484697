/*
 * A performance monitor's stop observation, logged at the level of that monitor.
 */
package oracle.adfmf.util.logging;

import oracle.adfmf.performance.MonitorId;

public class StopLogRecord extends PerfMonLogRecord {
    public StopLogRecord(String message, MonitorId monitorId, long stopTime, long startTime, double duration) {
        super(message, monitorId);
    }
}
