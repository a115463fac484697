/*
 * Static helpers that store and read a fragment's class name, URL and feature id in an Android
 * Bundle under fixed keys. Each put method does nothing for a null bundle, and each get method
 * returns null for one, so callers can pass a missing bundle without checking it first.
 */
package oracle.adfmf;

import android.os.Bundle;

public class BundleHelper {
    private final static String CLASS_KEY = "class";
    private final static String URL_KEY = "url";
    private final static String FEATURE_ID_KEY = "FeatureId";

    public static void putClass(Bundle fragBundle, Class<?> cls) {
        if (fragBundle != null)
            fragBundle.putString(CLASS_KEY, cls.getName());
    }

    public static Class<?> getClass(Bundle fragBundle) {
        Class<?> cls = null;
        if (fragBundle != null) {
            String className = getClassString(fragBundle);
            if (className != null) {
                try {
                    // A name that cannot be loaded is ignored, so the result is null, the same as
                    // for a missing key.
                    cls = Class.forName(className);
                } catch (ClassNotFoundException e) {
                }
            }
        }
        return cls;
    }

    public static String getClassString(Bundle fragBundle) {
        if (fragBundle == null)
            return null;
        return fragBundle.getString(CLASS_KEY);
    }

    public static void putUrl(Bundle fragBundle, String url) {
        if (fragBundle != null)
            fragBundle.putString(URL_KEY, url);
    }

    public static String getUrl(Bundle fragBundle) {
        if (fragBundle == null)
            return null;
        return fragBundle.getString(URL_KEY);
    }

    public static void putFeatureId(Bundle fragBundle, String featureId) {
        if (fragBundle != null)
            fragBundle.putString(FEATURE_ID_KEY, featureId);
    }

    public static String getFeatureId(Bundle fragBundle) {
        if (fragBundle == null)
            return null;
        return fragBundle.getString(FEATURE_ID_KEY);
    }
}
