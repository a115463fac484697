/*
 * Builds a vertical layout with the navigation toolbar on top and a JavaScript-enabled WebView
 * below it, then loads the URL taken from the fragment's arguments. Page starts, page finishes and
 * history updates each refresh the toolbar's back and forward buttons from the WebView's history.
 * Page starts and finishes are also passed on to a test client adapter when the container's test
 * utility supplies one.
 */
package oracle.adfmf.phonegap;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import oracle.adfmf.BundleHelper;
import oracle.adfmf.Container;
import oracle.adfmf.test.TestClientAdapter;
import oracle.adfmf.test.TestUtil;
import oracle.adfmf.ui.NavigationToolbarView;

/**
 * A feature's view: the navigation toolbar above the WebView that shows the feature's content.
 */
public class AdfPhoneGapFragment extends Fragment {
    private NavigationToolbarView m_toolbar;
    private WebView m_webView;
    private TestClientAdapter m_testClientAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // The toolbar must exist before any page loads, because every WebView callback calls
        // updateNavigation, which reads m_toolbar.
        m_toolbar = new NavigationToolbarView(getActivity(), this);
        layout.addView(m_toolbar);

        m_webView = new WebView(getActivity());
        m_webView.getSettings().setJavaScriptEnabled(true);
        m_webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                updateNavigation();
                if (m_testClientAdapter != null)
                    m_testClientAdapter.notifyOnPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                updateNavigation();
                if (m_testClientAdapter != null)
                    m_testClientAdapter.notifyOnPageFinished(view, url);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                updateNavigation();
            }
        });
        // A height of 0 with weight 1 gives the WebView all the vertical space left below the
        // toolbar.
        layout.addView(m_webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        // The hosting activity must be a Container; any other activity makes this cast throw
        // ClassCastException.
        TestUtil testUtil = ((Container) getActivity()).getTestUtil();
        testUtil.registerClient(this);
        // The adapter may be null, so every use checks it first. A callback that fires before this
        // assignment sees null and skips the notification.
        m_testClientAdapter = testUtil.createTestClientAdapter(this, m_webView);
        if (m_testClientAdapter != null)
            m_testClientAdapter.notifyOnCreateWebView(m_webView);

        // With no URL in the arguments, the WebView stays blank.
        String url = BundleHelper.getUrl(getArguments());
        if (url != null)
            m_webView.loadUrl(url);
        return layout;
    }

    /** Back and forward are enabled as the WebView's history allows. */
    private void updateNavigation() {
        m_toolbar.setBackEnabled(m_webView.canGoBack());
        m_toolbar.setForwardEnabled(m_webView.canGoForward());
    }

    public WebView getWebView() {
        return m_webView;
    }
}
