/*
 * A performance monitor's count observation, logged at that monitor's level.
 */
package oracle.adfmf.util.logging;

import oracle.adfmf.performance.MonitorId;

public class CountLogRecord extends PerfMonLogRecord {
    public CountLogRecord(String message, MonitorId monitorId, double count) {
        super(message, monitorId);
    }
}
