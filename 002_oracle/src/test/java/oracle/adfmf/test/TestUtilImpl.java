/*
 * Acts as both the test harness and the client adapter: createTestClientAdapter returns this same
 * object, so callbacks from any fragment's adapter land on it too. Container, framework and page
 * callbacks append a fixed label to the static EVENTS list. Some labels also carry the feature id
 * or the URL. The remaining callbacks do nothing, so a test can assert which of the recorded
 * events happened and in what order.
 */
package oracle.adfmf.test;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.adfmf.Container;
import oracle.adfmf.phonegap.AdfPhoneGapFragment;

/** A test harness found by TestUtilManager on the class path; it records what it is told. */
public class TestUtilImpl implements TestUtil, TestClientAdapter {
    /**
     * The list is static and nothing here clears it, so it collects events from every instance and
     * keeps them until a test clears it. A copy-on-write list lets a test iterate while callbacks
     * still append, without ConcurrentModificationException.
     */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<String>();

    public void setContainer(Container container) { EVENTS.add("setContainer"); }
    /**
     * Both arguments are ignored; every fragment shares this one adapter.
     */
    public TestClientAdapter createTestClientAdapter(AdfPhoneGapFragment pgf, WebView webView) { return this; }
    public void initializeTestFramework() { EVENTS.add("initializeTestFramework"); }
    public void shutdownTestFramework() { EVENTS.add("shutdownTestFramework"); }
    public void registerClient(AdfPhoneGapFragment pgf) { EVENTS.add("registerClient"); }
    public void unregisterClient() { }
    public void registerClientByTabId(String tabId) { }
    /**
     * For the feature id in Page.FEATURE, the entry reads "onFeatureDisplayed
     * it.dallatec.mainFeature".
     */
    public void onFeatureDisplayed(String featureId) { EVENTS.add("onFeatureDisplayed " + featureId); }
    public void notifyOnCreateWebView(WebView webView) { EVENTS.add("notifyOnCreateWebView"); }
    public void notifyOnPageStarted(WebView view, String url, Bitmap favicon) { EVENTS.add("notifyOnPageStarted " + url); }
    public void notifyOnProgressChanged(WebView view, int newProgress) { }
    public void notifyOnPageFinished(WebView view, String url) { EVENTS.add("notifyOnPageFinished " + url); }
    public boolean notifyOnCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) { return false; }
    public void notifyOnCloseWindow(WebView window) { }
    public void notifyOnKeyUp(int keyCode, KeyEvent keyEvent) { }
    public void notifyOnFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) { }
    public void notifyOnTouchEvent(MotionEvent event) { }
    public void notifyOnCreateInputConnection(InputConnection inputConnection) { }
}
