package oracle.adfmf.test;

import android.webkit.WebView;

import oracle.adfmf.Container;
import oracle.adfmf.phonegap.AdfPhoneGapFragment;

/**
 * Testing utility interface to enable a consumer (such as PhoneGapFragment) to assign a container,
 * initialize / shutdown the test framework, create a test client adapter, and register an adapter.
 */
public interface TestUtil {

    /**
     * Set the container.
     * 
     * @param container the container.
     */
    public void setContainer(Container container);

    /**
     * Create a test client adapter for a WebView.
     * 
     * @param pgf the PhoneGapFragment that owns the WebView.
     * @param webView the WebView.
     * @return an instance of TestClientAdapter.
     */
    public TestClientAdapter createTestClientAdapter(AdfPhoneGapFragment pgf, WebView webView);

    /**
     * Initialize the test framework.
     */
    public void initializeTestFramework();

    /**
     * Shutdown the test framework.
     */
    public void shutdownTestFramework();

    /**
     * Register a test client. This method should be called by the consumer when the WebView has
     * been set within the PhoneGapFragment.
     * 
     * @param pgf the PhoneGapFragment that created the test client.
     */
    public void registerClient(AdfPhoneGapFragment pgf);

    /**
     * Call this method when a fragment wants to be unregistered.
     */
    public void unregisterClient();

    /**
     * Register a test client using the supplied tab id.
     * 
     * @param tabId the tab id to use.
     */
    public void registerClientByTabId(String tabId);

    /**
     * Call when a feature has been displayed in the container.
     * 
     * @param featureId the fully qualified feature id.
     */
    public void onFeatureDisplayed(String featureId);
}
