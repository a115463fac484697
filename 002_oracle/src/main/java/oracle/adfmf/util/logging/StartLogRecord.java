/*
 * A performance monitor's start observation, logged at that monitor's level.
 */
package oracle.adfmf.util.logging;

import oracle.adfmf.performance.MonitorId;

public class StartLogRecord extends PerfMonLogRecord {
    public StartLogRecord(String message, MonitorId monitorId, long startTime) {
        super(message, monitorId);
    }
}
