package oracle.adfmf.util.logging;

import java.util.logging.LogRecord;

import oracle.adfmf.performance.MonitorId;

/**
 * A performance monitor's observation, logged at the monitor's level.
 */
public abstract class PerfMonLogRecord extends LogRecord {
    protected PerfMonLogRecord(String message, MonitorId monitorId) {
        super(monitorId.getLevel(), message);
    }
}
