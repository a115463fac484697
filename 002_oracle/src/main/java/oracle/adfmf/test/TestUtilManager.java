package oracle.adfmf.test;

import android.webkit.WebView;

import oracle.adfmf.Container;
import oracle.adfmf.phonegap.AdfPhoneGapFragment;

/**
 * A manager class which will attempt to find and initialize an implementation of the TestUtil
 * interface, or silently fail if none exist.
 */
public class TestUtilManager {

    /** Global switch to turn the test harness on and off. **/
    private static boolean ENABLE_TEST_HARNESS = true;

    /**
     * Only static members are used, so no instances are created.
     */
    private TestUtilManager() {
    }

    /**
     * Create a test utility instance.
     * 
     * @param container the container to hand to the implementation.
     * @return a facade over the TestUtil implementation; its methods do nothing if no impl exists.
     */
    public static TestUtil initializeTestUtil(Container container) {
        // This never returns null. Each call builds a new facade and, if the implementation class
        // exists, a new implementation instance.
        return new TestUtilFacade(container);
    }

    /**
     * A simple facade that implements the methods of TestUtil, but will delegate to the real impl
     * if loaded, or do nothing otherwise.
     */
    private static class TestUtilFacade implements TestUtil {

        /** This is an actual instance of TestUtilImpl if one exists. **/
        private final TestUtil inner;

        /**
         * Create a new instance, and delegate to the implementation
         * @param container the container to hand to the implementation.
         */
        public TestUtilFacade(Container container) {

            // The value goes into a local first because the final field may be assigned only once,
            // after the try block.
            TestUtil inner = null;

            // Catching Throwable covers a missing class (ClassNotFoundException or a linkage
            // error), a failed constructor, and a ClassCastException when the class is not a
            // TestUtil. In every case inner stays null, and every method below becomes a no-op.
            try {
                // When this switch is off, no reflection is attempted and the facade is always
                // empty.
                if (ENABLE_TEST_HARNESS) {

                    // Attempt to load the TestUtilImpl class. If it's not found, this means that
                    // the test internals are not available.
                    Class cls = Class.forName("oracle.adfmf.test.TestUtilImpl");

                    // Create the TestUtilImpl instance.
                    inner = (TestUtil) cls.newInstance();

                }
            } catch (Throwable t) {
                // Do nothing.
            }

            // The field must be set before setContainer runs below. Otherwise the container would
            // be dropped, because setContainer forwards only when inner is non-null.
            this.inner = inner;

            // Set the container right away.
            setContainer(container);
        }

        /**
         * Set the container.
         * 
         * @param container the container.
         */
        @Override
        public void setContainer(Container container) {
            if (inner != null) {
                inner.setContainer(container);
            }
        }

        /**
         * Create a test client adapter for a WebView.
         * 
         * @param pgf the PhoneGapFragment that owns the WebView.
         * @param webView the WebView.
         * @return an instance of TestClientAdapter, or null if no test-utils are defined.
         */
        @Override
        public TestClientAdapter createTestClientAdapter(AdfPhoneGapFragment pgf, WebView webView) {
            // This returns null when no implementation is loaded, so callers must null-check the
            // adapter before forwarding events.
            return inner == null ? null : inner.createTestClientAdapter(pgf, webView);
        }

        /**
         * Initialize the test framework.
         */
        @Override
        public void initializeTestFramework() {
            if (inner != null) {
                inner.initializeTestFramework();
            }
        }

        /**
         * Shutdown the test framework.
         */
        @Override
        public void shutdownTestFramework() {
            if (inner != null) {
                inner.shutdownTestFramework();
            }
        }

        /**
         * Register a test client. This method should be called by the consumer when the WebView has
         * been set within the PhoneGapFragment.
         * 
         * @param pgf the PhoneGapFragment that created the test client.
         */
        @Override
        public void registerClient(AdfPhoneGapFragment pgf) {
            if (inner != null) {
                inner.registerClient(pgf);
            }
        }

        @Override
        public void unregisterClient() {
            if (inner != null) {
                inner.unregisterClient();
            }
        }

        /**
         * Register a test client using the supplied tab id.
         * 
         * @param tabId the tab id to use.
         */
        @Override
        public void registerClientByTabId(String tabId) {
            if (inner != null) {
                inner.registerClientByTabId(tabId);
            }
        }

        /**
         * Call when a feature has been displayed in the container.
         * 
         * @param featureId the fully qualified feature id.
         */
        @Override
        public void onFeatureDisplayed(String featureId) {
            if (inner != null) {
                inner.onFeatureDisplayed(featureId);
            }
        }
    }
}
