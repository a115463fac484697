package oracle.adfmf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import oracle.adfmf.phonegap.AdfPhoneGapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays Android's part and the feature page's part: launches the Container, calls Java on the
 * embedded side (off the main thread) and reads the JavaScript calls reaching the feature's WebView.
 */
public final class Page {
    public static final String FEATURE = "it.dallatec.mainFeature";
    private static final List<String> CALLS = new CopyOnWriteArrayList<String>();
    private static String s_last;

    /** Launches the Container in profile and test mode, showing the feature. */
    public static ActivityController<Container> start() {
        return start(new String[] { "profile=true", "testMode=true", "feature=" + FEATURE });
    }

    /** Launches the Container with these "name=value" extras. */
    public static ActivityController<Container> start(String[] extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Container.class);
        for (String extra : extras)
            intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
        ActivityController<Container> controller = Robolectric.buildActivity(Container.class, intent).setup();
        CALLS.clear();
        s_last = null;
        return controller;
    }

    /** The WebView of the container's current feature, or null. */
    public static WebView webView() {
        Container container = Container.getContainer();
        Object fragment = container == null || container.getFragmentActivityManager() == null ? null
                          : container.getFragmentActivityManager().getFragment(container.getCurrentFeatureId());
        return fragment instanceof AdfPhoneGapFragment ? ((AdfPhoneGapFragment) fragment).getWebView() : null;
    }

    /** Runs what waits on the main thread, recording each script the WebView evaluates. */
    public static void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            looper.runOneTask();
            WebView webView = webView();
            String js = webView == null ? null : shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js != s_last)
                CALLS.add(js);
            s_last = js;
        }
    }

    /** Calls the application's Java the way the page does: off the main thread. */
    public static <T> T call(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task, "page").start();
        while (!task.isDone()) {
            pump();
            Thread.sleep(5);
        }
        pump();
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause();
        }
    }

    /** Waits for a call of function, removes it from those recorded and returns it. */
    public static String await(String function, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            for (String js : CALLS) {
                if (js.startsWith(function + "(")) {
                    CALLS.remove(js);
                    return js;
                }
            }
            Thread.sleep(20);
        }
        fail("no call of " + function + " among " + CALLS);
        return null;
    }

    public static List<String> calls() {
        return CALLS;
    }
}
