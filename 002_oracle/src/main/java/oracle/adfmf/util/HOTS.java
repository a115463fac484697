/*
 * Logs heap use (total memory minus free memory) against total memory. The Runtime figures are
 * read only when the reported performance logger accepts FINE messages.
 */
package oracle.adfmf.util;

import java.util.logging.Level;

/**
 * Heap checkpoints for the performance reports.
 */
public class HOTS {
    public static void checkpoint() {
        if (Utility.PerformanceMonitorReported.isLoggable(Level.FINE)) {
            Runtime runtime = Runtime.getRuntime();
            Utility.PerformanceMonitorReported.fine("HOTS checkpoint: heap used " +
                                                    (runtime.totalMemory() - runtime.freeMemory()) + " of " +
                                                    runtime.totalMemory() + " bytes");
        }
    }
}
