package oracle.adfmf.performance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import oracle.adfmf.json.JSONArray;
import oracle.adfmf.json.JSONObject;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.StartLogRecord;
import oracle.adfmf.util.logging.StopLogRecord;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** JSON and performance monitors. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkServicesTest {
    private final List<LogRecord> records = new CopyOnWriteArrayList<LogRecord>();
    private final Handler capture = new Handler() {
        public void publish(LogRecord record) { records.add(record); }
        public void flush() { }
        public void close() { }
    };

    private void capture(Logger logger, Level level) {
        logger.setLevel(level);
        logger.addHandler(capture);
    }

    private boolean logged(String text) {
        return records.stream().anyMatch(r -> r.getMessage().contains(text));
    }

    @After
    public void release() {
        for (Logger logger : new Logger[] { Utility.PerformanceMonitorReported,
                                            Utility.PerformanceMonitorObservationsReported })
            logger.removeHandler(capture);
    }

    @Test
    public void jsonTextBecomesObjectsAndTextAgain() throws Exception {
        String text = "{\"s\":\"q\\\"\\\\\\n\\u0001\",\"i\":7,\"l\":3000000000,\"d\":1.5,\"t\":true,\"f\":false,\"n\":null," +
                      "\"o\":{\"a\":[1,[2.0],{},null,\"x\"]}}";
        assertEquals(text, new JSONObject(text).toString());
        assertEquals("[-1,{\"b\":[]},false]", new JSONArray("[-1, {\"b\": []}, false]").toString());
        for (String malformed : new String[] { "{\"a\":", "[1]" })
            assertThrows(malformed, Exception.class, () -> new JSONObject(malformed));
        assertThrows(Exception.class, () -> new JSONArray("{}"));
    }

    @Test
    public void monitorsCountTimeAndReportTheirStatistics() throws Exception {
        capture(Utility.PerformanceMonitorObservationsReported, Level.FINE);
        MonitorFactory factory = MonitorFactory.getInstance();
        Monitor counted = factory.getMonitor("test.counted", Level.FINE, "counted");
        counted.addObservation(2);
        counted.addObservation(4);
        assertEquals(2, counted.getObservations());
        assertEquals(3.0, counted.getMean(), 0);
        assertEquals(Math.sqrt(2), counted.getStandardDeviation(), 1e-12);
        assertTrue(logged("PERFMON-JAVA COUNT: "));
        assertEquals("{\"id\":\"" + counted.getId() + "\",\"description\":\"counted\",\"observations\":2,\"mean\":3.0,\"std\":" +
                     Math.sqrt(2) + "}", counted.toJSON().toString());

        Monitor timed = factory.getMonitor("test.timed", "instance", Level.FINE, "timed");
        timed.start();
        timed.addObservation();
        assertEquals(1, timed.getObservations());
        assertTrue(records.stream().anyMatch(r -> r instanceof StartLogRecord));
        assertTrue(records.stream().anyMatch(r -> r instanceof StopLogRecord && r.getMessage().contains("instance (timed) took")));

        new Monitor("test.unstarted", Level.FINE, "unstarted").stop();
        assertTrue(logged("was never started, so it cannot be stopped"));

        assertSame(counted, factory.getMonitor("test.counted", Level.FINE));
        System.setProperty(Story.STORY_NAME_PROPERTY, "story");
        try {
            assertNotSame(counted, factory.getMonitor("test.counted", Level.FINE));
        } finally {
            System.clearProperty(Story.STORY_NAME_PROPERTY);
        }

        factory.getMonitor("test.finest", Level.FINEST, "below the level");
        capture(Utility.PerformanceMonitorReported, Level.FINE);
        factory.dumpStatistics();
        assertTrue(logged("PERFMON-JAVA STATS: Monitor '" + MonitorFactory.getApplicationIdWithDot() + counted.getId() +
                          "' description: 'counted'  observations: 2  mean: 3.0 standard deviation: " + Math.sqrt(2)));
        assertFalse(logged("test.finest"));
    }
}
