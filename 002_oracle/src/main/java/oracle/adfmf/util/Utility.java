package oracle.adfmf.util;

import android.os.Looper;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adfmf.framework.FeatureInformation;

/**
 * Shared helpers of the framework: its loggers, resource and class loading, and string checks.
 */
public class Utility {
    public static final Logger FrameworkLogger = Logger.getLogger("oracle.adfmf.framework");
    public static final Logger PerformanceMonitorObservationsReported =
        performanceLogger("oracle.adfmf.performance.ObservationsReported");
    public static final Logger PerformanceMonitorReported = performanceLogger("oracle.adfmf.performance.Reported");
    public static final Logger PerformanceMonitorCaptured = performanceLogger("oracle.adfmf.performance.Captured");

    /**
     * The performance loggers stay off until profiling turns them on (Container, profile mode).
     */
    private static Logger performanceLogger(String name) {
        Logger logger = Logger.getLogger(name);
        if (logger.getLevel() == null)
            logger.setLevel(Level.OFF);
        return logger;
    }

    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * @return the class path resource at path, or null when absent
     */
    public static InputStream getResourceAsStream(String path) {
        return Utility.class.getClassLoader().getResourceAsStream(path);
    }

    /**
     * @return the file at path, or null when there is none
     */
    public static InputStream getResourceAsStreamFromDisk(String path) {
        try {
            return new FileInputStream(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The text of key in the bundle, with args put in its {n} places.
     */
    public static String getResourceString(String bundleName, String key, Object[] args) {
        String text = ResourceBundle.getBundle(bundleName).getString(key);
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String toLowerCase(String s) {
        return s == null ? null : s.toLowerCase();
    }

    /**
     * @return the public method of target with exactly these parameter types, or null
     */
    public static Method getMethod(Object target, String name, Class[] argTypes) {
        try {
            return target.getClass().getMethod(name, argTypes);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static Class loadClass(String classname) throws ClassNotFoundException {
        return Class.forName(classname, true, Utility.class.getClassLoader());
    }

    /**
     * The application's Java (the embedded side) runs off Android's main thread.
     */
    public static boolean isRunningOnEmbeddedSide() {
        Looper main = Looper.getMainLooper();
        return main == null || main.getThread() != Thread.currentThread();
    }

    public static boolean isRawLoginFeature(FeatureInformation feature) {
        return feature != null && Boolean.parseBoolean(feature.getAttributeValue("rawLogin"));
    }
}
