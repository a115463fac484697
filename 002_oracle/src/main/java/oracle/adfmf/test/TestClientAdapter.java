package oracle.adfmf.test;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

/**
 * Callbacks that forward WebView, page-load, window, key, focus, touch and input-connection events
 * to the test harness. An adapter comes from TestUtil.createTestClientAdapter, and the facade in
 * TestUtilManager returns null when no implementation is loaded, so callers must handle a missing
 * adapter. notifyOnCreateWindow follows the WebChromeClient contract: returning true means the
 * implementation has taken over resultMsg and will supply the new WebView; returning false leaves
 * the request unhandled. notifyOnProgressChanged receives values from 0 to 100. notifyOnKeyUp and
 * notifyOnFocusChanged accept a null event or rectangle.
 */
public interface TestClientAdapter {

    /**
     * Notify the system that the WebView has been created.
     * 
     * @param webView The WebView being created.
     */
    public void notifyOnCreateWebView(WebView webView);

    /**
     * Notify the system that the client page has started to load.
     * 
     * @param view The WebView that initiated the callback.
     * @param url The url being loaded.
     * @param favicon The favicon for this page if it already exists in the database.
     */
    public void notifyOnPageStarted(WebView view, String url, Bitmap favicon);

    /**
     * Notify the system that the client page's progress has changed. The progress value is between
     * 0 and 100.
     * 
     * @param view The WebView that initiated the callback.
     * @param newProgress The new load progress for the page.
     */
    public void notifyOnProgressChanged(WebView view, int newProgress);

    /**
     * Notify the system that the client page has finished loading.
     * 
     * @param view The webview that initiated the callback.
     * @param url The url of the page.
     */
    public void notifyOnPageFinished (WebView view, String url);

    /**
     * Notify the system that the client WebView wants to open a new WebView. Should return true if
     * you called setWebView on the Message.
     * 
     * @param view The WebView from which the request for a new window originated.
     * @param isDialog True if the new window should be a dialog, rather than a full-size window.
     * @param isUserGesture True if the request was initiated by a user gesture, such as the user
     * clicking a link.
     * @param resultMsg The message to use to communicate with the WebView.
     * @return True if the host application wants to leave the current WebView unchanged and manually
     * specify the new WebView by calling resultMsg.obj.setWebView(webView).
     */
    public boolean notifyOnCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
                                        Message resultMsg);

    /**
     * Notify the system that the WebViewClient has requested that the window be closed.
     * 
     * @param window The WebView that should be closed.
     */
    public void notifyOnCloseWindow(WebView window);

    /**
     * Notify the system that a key was released.
     * 
     * @param keyCode the code of the key that was released.
     * @param keyEvent the KeyEvent representing the key press, or null if not available.
     */
    public void notifyOnKeyUp(int keyCode, KeyEvent keyEvent);

    /**
     * Notify the system that the WebView's focus has changed.
     * 
     * @param hasFocus true if the WebView has focus, false if it has lost focus.
     * @param direction The direction focus moved when requestFocus() is called. The value are
     * either View.FOCUS_UP, View.FOCUS_DOWN, View.FOCUS_LEFT or View.FOCUS_RIGHT.
     * @param previouslyFocusedRect The rectangle of the view that had focus before this call or
     * null if it did not have focus.
     */
    public void notifyOnFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect);

    /**
     * Notify the system that a touch event occurred on the screen.
     * 
     * @param event The touch event.
     */
    public void notifyOnTouchEvent(MotionEvent event);

    /**
     * Notify the system that an input connection was created.
     * 
     * @param inputConnection The input connection that was created.
     */
    public void notifyOnCreateInputConnection(InputConnection inputConnection);
}
