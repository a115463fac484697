package oracle.adfmf.framework.api;

import android.app.Fragment;
import android.webkit.WebView;

import java.util.logging.Level;

import oracle.adfmf.Container;
import oracle.adfmf.FragmentActivityManager;
import oracle.adfmf.json.JSONArray;
import oracle.adfmf.phonegap.AdfPhoneGapFragment;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;

/**
 * Calls from the application's Java into the JavaScript of its features.
 */
public class AdfmfContainerUtilities {
    /**
     * Runs function(args) in the WebView of the feature's fragment, on the UI thread, each argument
     * written as JSON. With no container or no fragment for the feature the call is only logged.
     */
    public static void invokeContainerJavaScriptFunction(final String featureId, String function, Object[] args) {
        JSONArray list = new JSONArray();
        for (int i = 0; args != null && i < args.length; i++)
            list.put(args[i]);
        String json = list.toString();
        final String script = function + "(" + json.substring(1, json.length() - 1) + ")";

        final Container container = Container.getContainer();
        if (container == null) {
            notDelivered(featureId, script);
            return;
        }
        container.runOnUiThread(new Runnable() {
            public void run() {
                FragmentActivityManager manager = container.getFragmentActivityManager();
                Fragment fragment = manager == null ? null : manager.getFragment(featureId);
                WebView webView = fragment instanceof AdfPhoneGapFragment ?
                                  ((AdfPhoneGapFragment) fragment).getWebView() : null;
                if (webView == null)
                    notDelivered(featureId, script);
                else
                    webView.evaluateJavascript(script, null);
            }
        });
    }

    private static void notDelivered(String featureId, String script) {
        Trace.log(Utility.FrameworkLogger, Level.INFO, AdfmfContainerUtilities.class, "invokeContainerJavaScriptFunction",
                  "No view for feature {0}, not run: {1}", new Object[] { featureId, script });
    }
}
