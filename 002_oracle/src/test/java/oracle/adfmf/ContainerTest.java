/*
 * Robolectric tests that start the Container activity and check it from the outside. The evidence
 * is the framework log captured by a handler, the test-framework event list, view hierarchies and
 * Robolectric shadows. Log lines carry the name of the thread that wrote them, so the tests can
 * show that application code runs off the main thread. Each test keeps its ActivityController in a
 * field, and the After method tears it down.
 */
package oracle.adfmf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import oracle.adfmf.application.LifeCycleListener;
import oracle.adfmf.container.metadata.cvm.CvmProperties;
import oracle.adfmf.framework.api.AdfmfContainerUtilities;
import oracle.adfmf.framework.api.JSONSerializable;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.json.JSONObject;
import oracle.adfmf.lifecycle.ApplicationLifecycle;
import oracle.adfmf.phonegap.AdfPhoneGapFragment;
import oracle.adfmf.test.TestUtilImpl;
import oracle.adfmf.ui.NavigationToolbarView;
import oracle.adfmf.util.Utility;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ContainerTest {
    /**
     * This is a copy-on-write list because the handler appends from the application's thread while
     * the test thread streams over it. A plain ArrayList could throw
     * ConcurrentModificationException.
     */
    private final List<String> logged = new CopyOnWriteArrayList<String>();
    private final Handler capture = new Handler() {
        public void publish(LogRecord record) {
            // Each entry is "thread name: message", with the {n} parameters filled in by
            // formatMessage. The tests split at the first colon to find which thread logged the
            // line.
            logged.add(Thread.currentThread().getName() + ": " + new java.util.logging.SimpleFormatter().formatMessage(record));
        }
        public void flush() { }
        public void close() { }
    };
    private ActivityController<Container> controller;

    @After
    public void destroy() {
        // FrameworkLogger is static and shared, so the handler must be removed after each test;
        // otherwise later tests would keep appending to this instance's list.
        Utility.FrameworkLogger.removeHandler(capture);
        if (controller != null)
            controller.pause().stop().destroy();
    }

    /**
     * Polls up to 250 times with a 20 ms sleep, roughly 5 seconds plus pump time, calling
     * Page.pump each round. The final assertion fails the test if the condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Page.pump();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Records each lifecycle callback by name, in call order.
     */
    public static class Recorder implements LifeCycleListener {
        final List<String> calls = new ArrayList<String>();
        public void start() { calls.add("start"); }
        public void stop() { calls.add("stop"); }
        public void activate() { calls.add("activate"); }
        public void deactivate() { calls.add("deactivate"); }
    }

    /**
     * Only deactivate throws, so start and activate succeed and the failure shows up on the third
     * transition.
     */
    public static class Failing extends Recorder {
        public void deactivate() { throw new IllegalStateException("listener broke"); }
    }

    /**
     * During start, this listener unregisters listeners by Recorder's class name. The test expects
     * a Recorder registered after it to receive no callbacks.
     */
    public static class Unregistering extends Recorder {
        final ApplicationLifecycle lifecycle;
        Unregistering(ApplicationLifecycle lifecycle) { this.lifecycle = lifecycle; }
        public void start() { lifecycle.unregisterListener(Recorder.class.getName()); }
    }

    @Test
    public void startRunsTheApplicationOffTheMainThreadAndShowsItsFeature() throws Exception {
        // FINE is set and the handler attached before start, so the first "invoking ..." lines are
        // captured.
        Utility.FrameworkLogger.setLevel(Level.FINE);
        Utility.FrameworkLogger.addHandler(capture);
        // Clearing EVENTS leaves only this run's calls for the sequence check below.
        TestUtilImpl.EVENTS.clear();
        controller = Page.start();
        Container container = controller.get();
        String listener = "it.dallatec.application.LifeCycleListenerImpl";
        // The listeners run on another thread, so the test waits until activate has been logged
        // before it inspects the log.
        waitFor(() -> logged.stream().anyMatch(s -> s.endsWith("invoking " + listener + ".activate")));
        List<String> invoked = new ArrayList<String>();
        for (String s : logged) {
            if (s.contains("invoking " + listener)) {
                // The test thread is where Robolectric runs the main looper. Each invoking line
                // must therefore name some other thread.
                assertNotEquals(Thread.currentThread().getName(), s.substring(0, s.indexOf(':')));
                // The text after the last dot is the method name; for example, "invoking
                // it.dallatec.application.LifeCycleListenerImpl.activate" yields "activate".
                invoked.add(s.substring(s.lastIndexOf('.') + 1));
            }
        }
        assertEquals(Arrays.asList("start", "activate"), invoked);

        AdfPhoneGapFragment fragment = (AdfPhoneGapFragment) container.getFragmentActivityManager().getFragment(Page.FEATURE);
        ViewGroup view = (ViewGroup) fragment.getView();
        // Child 0 is the toolbar and child 1 the WebView, the order in which AdfPhoneGapFragment
        // adds them.
        assertTrue(view.getChildAt(0) instanceof NavigationToolbarView);
        assertEquals(fragment.getWebView(), view.getChildAt(1));
        assertEquals(Page.FEATURE, container.getCurrentFeatureId());
        assertEquals("from-maf-properties", System.getProperty("dallatec.setting"));

        // The assets.done marker means the install finished. The restart at the end of this test
        // must find the marker and not log "New install" a second time.
        File done = new File(container.getFilesDir(), "assets.done");
        assertTrue(done.isFile());
        assertFalse(new AssetsInfo(container.getApplication(), done.getPath()).needsAssetsInstall());
        assertEquals(1, logged.stream().filter(s -> s.endsWith("New install")).count());

        // The exact order of calls into the test framework during start-up, ending with the
        // fragment's WebView being announced.
        assertEquals(Arrays.asList("setContainer", "initializeTestFramework", "onFeatureDisplayed " + Page.FEATURE,
                                   "registerClient", "notifyOnCreateWebView"), TestUtilImpl.EVENTS);
        // Destroying the activity must shut the test framework down and stop the listeners. The
        // stop call is logged on the application thread, hence the wait.
        controller.pause().stop().destroy();
        assertTrue(TestUtilImpl.EVENTS.contains("shutdownTestFramework"));
        waitFor(() -> logged.stream().anyMatch(s -> s.endsWith("invoking " + listener + ".stop")));
        controller = Page.start();
        // The restart sees the marker, so the install count stays at 1.
        assertEquals(1, logged.stream().filter(s -> s.endsWith("New install")).count());
    }

    @Test
    public void fragmentsAreStartedStoppedReattachedAndDestroyedByTag() {
        controller = Page.start();
        FragmentActivityManager manager = controller.get().getFragmentActivityManager();
        Bundle bundle = new Bundle();
        BundleHelper.putClass(bundle, AdfPhoneGapFragment.class);
        // Starting a tag that is already running returns false. Stopping detaches the fragment
        // rather than removing it, so the next start reattaches it and returns true. Destroying
        // removes the fragment, after which lookup returns null.
        assertTrue(manager.startFragment("second", bundle));
        assertFalse(manager.startFragment("second", bundle));
        manager.stopFragment("second");
        assertTrue(manager.getFragment("second").isDetached());
        assertTrue(manager.startFragment("second", bundle));
        assertFalse(manager.getFragment("second").isDetached());
        manager.destroyFragment("second");
        assertNull(manager.getFragment("second"));
    }

    @Test
    public void toolbarActsOnTheWebViewAndFollowsItsHistory() {
        controller = Page.start();
        WebView webView = Page.webView();
        ViewGroup toolbar = (ViewGroup) ((ViewGroup) webView.getParent()).getChildAt(0);
        ImageButton back = (ImageButton) toolbar.getChildAt(0);
        ImageButton forward = (ImageButton) toolbar.getChildAt(1);
        ImageButton refresh = (ImageButton) toolbar.getChildAt(2);
        assertFalse(back.isEnabled());
        assertFalse(forward.isEnabled());

        // The shadow is told to run the client callbacks on the next load. Loading b.html after
        // pushing a and b fires them, and updateNavigation then enables back; idle runs the tasks
        // posted to the main looper.
        shadowOf(webView).pushEntryToHistory("file:///android_asset/a.html");
        shadowOf(webView).pushEntryToHistory("file:///android_asset/b.html");
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        webView.loadUrl("file:///android_asset/b.html");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());
        back.performClick();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // The shadow's goBack only counts invocations, so onPageFinished is fired by hand to make
        // the toolbar read the new history position: back off, forward on.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, webView.getUrl());
        assertFalse(back.isEnabled());
        assertTrue(forward.isEnabled());
        forward.performClick();
        assertEquals("file:///android_asset/b.html", webView.getUrl());
        refresh.performClick();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void javaScriptCallsReachTheFeatureWithJsonArguments() throws Exception {
        controller = Page.start();
        // A lambda serves as the JSONSerializable and returns {"k":1}.
        JSONSerializable serializable = () -> new JSONObject().put("k", 1);
        Page.call(() -> {
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction(Page.FEATURE, "f",
                new Object[] { "a\"b\n", 2, 2.5, true, null, serializable });
            AdfmfContainerUtilities.invokeContainerJavaScriptFunction("no.such.feature", "g", new Object[] { });
            return null;
        });
        // The string is escaped (quote and newline), numbers and booleans appear bare, null is a
        // literal, and the serializable appears as its JSON. A call to an unknown feature must
        // produce no g( call.
        assertEquals("f(\"a\\\"b\\n\",2,2.5,true,null,{\"k\":1})", Page.await("f", 1000));
        assertFalse(Page.calls().stream().anyMatch(s -> s.startsWith("g(")));
    }

    @Test
    public void lifecycleRunsInOrderAndRejectsOtherTransitions() {
        ApplicationLifecycle lifecycle = new ApplicationLifecycle();
        Recorder recorder = new Recorder();
        lifecycle.registerListener(recorder);
        // ACTIVATE from UNINITIALIZED is ignored: the state is unchanged and no callback runs. In
        // the loop below, the last START after STOP is ignored too, which leaves five calls.
        lifecycle.transition(ApplicationLifecycle.ACTIVATE);
        assertEquals("UNINITIALIZED", lifecycle.getCurrentState());
        for (int state : new int[] { ApplicationLifecycle.START, ApplicationLifecycle.ACTIVATE,
                                     ApplicationLifecycle.DEACTIVATE, ApplicationLifecycle.ACTIVATE,
                                     ApplicationLifecycle.STOP, ApplicationLifecycle.START })
            lifecycle.transition(state);
        assertEquals(Arrays.asList("start", "activate", "deactivate", "activate", "stop"), recorder.calls);
        assertEquals("STOPPED", lifecycle.getCurrentState());

        ApplicationLifecycle failing = new ApplicationLifecycle();
        failing.registerListener(new Failing());
        failing.transition(ApplicationLifecycle.START);
        failing.transition(ApplicationLifecycle.ACTIVATE);
        // A throwing listener becomes an AdfException naming the listener class and its cause, and
        // the state stays ACTIVATED because the failed transition is not applied.
        AdfException e = assertThrows(AdfException.class, () -> failing.transition(ApplicationLifecycle.DEACTIVATE));
        assertTrue(e.getMessage().contains(Failing.class.getName() + ": java.lang.IllegalStateException: listener broke"));
        assertEquals("ACTIVATED", failing.getCurrentState());

        ApplicationLifecycle dropping = new ApplicationLifecycle();
        dropping.registerListener(new Unregistering(dropping));
        Recorder dropped = new Recorder();
        dropping.registerListener(dropped);
        // Unregistering removes the Recorder during start, so the transition completes but the
        // dropped listener gets no callbacks.
        dropping.transition(ApplicationLifecycle.START);
        assertEquals("STARTED", dropping.getCurrentState());
        assertTrue(dropped.calls.isEmpty());
    }

    @Test
    public void settingsAreReadByKeyWithoutKeepingTheFileOpen() {
        class Settings extends CvmProperties {
            List values(String key) { return getValuesForKey(key); }
        }
        Settings settings = new Settings();
        // Counts the open file descriptors in /proc/self/fd, which exists only on Linux. Forty
        // reads must add fewer than 20 descriptors, so the file is not left open after each read.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 40; i++)
            assertEquals(Arrays.asList("from-maf-properties"), settings.values("dallatec.setting"));
        assertTrue(new File("/proc/self/fd").list().length < open + 20);
    }

    @Test
    public void failingListenerShowsTheShutdownNoticeUntilItsButtonIsPressed() throws Exception {
        controller = Page.start();
        Container container = controller.get();
        // Failing is registered only once the state is ACTIVATED, so the deactivate triggered by
        // pause is the call that throws and brings up the notice.
        waitFor(() -> "ACTIVATED".equals(container.m_lifecycle.getCurrentState()));
        container.m_lifecycle.registerListener(new Failing());
        controller.pause();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(R.id.message)).getText().toString().contains("listener broke"));
        Button button = dialog.findViewById(R.id.shutdown);
        // The button's id is shutdown, but the label users see is "Close".
        assertEquals("Close", button.getText().toString());
        button.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void nativeWritesAreRelayedToTheLog() throws Exception {
        controller = Page.start();
        Thread.sleep(200);
        // Writing to FileDescriptor.out goes to the process's standard output descriptor itself,
        // bypassing any stream that System.out may have been replaced with.
        new FileOutputStream(FileDescriptor.out).write("written to stdout\n".getBytes());
        waitFor(() -> ShadowLog.getLogsForTag("JVM").stream().anyMatch(l -> l.msg.contains("written to stdout")));
        // Relayed lines are logged under tag JVM at DEBUG priority.
        assertEquals(Log.DEBUG, ShadowLog.getLogsForTag("JVM").get(0).type);
    }
}
