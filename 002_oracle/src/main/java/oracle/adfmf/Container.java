/*
 * Starts the application when Android creates the activity. onCreate turns the intent extras into
 * command-line arguments and applies profile logging and the settings file as system properties.
 * It then starts the native pipe reader, records a new install and sets up the test utility. Next
 * it loads the application metadata, queues the START and ACTIVATE lifecycle moves, and shows the
 * first feature in a PhoneGap fragment. Every lifecycle move runs on one single-thread executor,
 * so the moves from onResume, onPause and onDestroy run after earlier ones, in the order they were
 * queued. The static instance lets other framework code reach the running activity.
 */
package oracle.adfmf;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.adfmf.container.metadata.cvm.CvmProperties;
import oracle.adfmf.framework.FeatureInformation;
import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.lifecycle.ApplicationLifecycle;
import oracle.adfmf.lifecycle.LifecycleShutdownNotificationDialog;
import oracle.adfmf.metadata.ApplicationDefinition;
import oracle.adfmf.npr.NativePipeReader;
import oracle.adfmf.performance.MonitorFactory;
import oracle.adfmf.phonegap.AdfPhoneGapFragment;
import oracle.adfmf.test.TestUtil;
import oracle.adfmf.test.TestUtilManager;
import oracle.adfmf.ui.ContainerTabHost;
import oracle.adfmf.util.CommandLine;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;

/**
 * The activity that Android launches. It reads the start arguments and settings, starts the
 * framework's parts and the application's lifecycle, and shows the first feature.
 */
public class Container extends Activity {
    private static final String ASSETS_DONE_FILE = "assets.done";

    /**
     * Read from other threads through getContainer, hence volatile.
     */
    private static volatile Container s_container;

    private NativePipeReader m_pipeReader;
    private TestUtil m_testUtil;
    private ApplicationDefinition m_application;
    /** The application's Java side runs here, off the main thread. */
    private final ExecutorService m_embedded = Executors.newSingleThreadExecutor();
    /**
     * Its transitions are only run as tasks on m_embedded.
     */
    ApplicationLifecycle m_lifecycle;
    private ContainerTabHost m_tabHost;
    private FragmentActivityManager m_fragmentManager;
    /**
     * Set on the main thread and read through FeatureContext from any thread.
     */
    private volatile String m_currentFeatureId;

    public static Container getContainer() {
        return s_container;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so code reached during start-up can already find this container.
        s_container = this;

        Map<String, Object> args = new HashMap<String, Object>();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // With no extras, args stays empty when it is handed to CommandLine.
            for (String key : extras.keySet())
                args.put(key, extras.get(key));
        }
        CommandLine.parseArgs(args);
        // In profile mode the three performance loggers record everything.
        if (CommandLine.isProfileMode()) {
            for (Logger logger : new Logger[] { Utility.PerformanceMonitorObservationsReported,
                                                Utility.PerformanceMonitorReported,
                                                Utility.PerformanceMonitorCaptured })
                logger.setLevel(Level.FINEST);
        }
        new CvmProperties().setSystemProperties();

        m_pipeReader = new NativePipeReader();
        m_pipeReader.start();

        AssetsInfo assets = new AssetsInfo(getApplication(), new File(getFilesDir(), ASSETS_DONE_FILE).getPath());
        // Only logs the new install and stores its date; no asset is copied here.
        if (assets.needsAssetsInstall()) {
            Trace.log(Utility.FrameworkLogger, Level.INFO, Container.class, "onCreate", "New install");
            assets.persistInstallDate();
        }

        m_testUtil = TestUtilManager.initializeTestUtil(this);
        if (CommandLine.isTestMode())
            m_testUtil.initializeTestFramework();

        // A failed metadata load aborts the activity's start as an IllegalStateException.
        try {
            m_application = ApplicationDefinition.load(ApplicationDefinition.APPLICATION_METADATA);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        MonitorFactory.setApplicationId(m_application.getId());

        m_lifecycle = new ApplicationLifecycle();
        m_lifecycle.registerListener(m_application.getListenerClass());
        // START and ACTIVATE run in one task, so a failed start skips the activation.
        runLifecycle(ApplicationLifecycle.START, ApplicationLifecycle.ACTIVATE);

        m_tabHost = new ContainerTabHost(this);
        setContentView(m_tabHost);
        m_fragmentManager = new FragmentActivityManager(this);

        String featureId = CommandLine.getFeatureId();
        // Falls back to the first feature in the metadata; with no features, get(0) throws.
        if (featureId == null)
            featureId = m_application.getFeatures().get(0).getId();
        FeatureInformation feature = m_application.getFeature(featureId);
        Bundle bundle = new Bundle();
        BundleHelper.putClass(bundle, AdfPhoneGapFragment.class);
        // An unknown feature id gives a null url.
        BundleHelper.putUrl(bundle, feature == null ? null : feature.getAttributeValue("url"));
        BundleHelper.putFeatureId(bundle, featureId);
        // Recorded before the fragment starts, so the page's code sees the right feature id.
        m_currentFeatureId = featureId;
        m_fragmentManager.startFragment(featureId, bundle);
        m_testUtil.onFeatureDisplayed(featureId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        runLifecycle(ApplicationLifecycle.ACTIVATE);
    }

    @Override
    protected void onPause() {
        // DEACTIVATE is queued before super.onPause.
        runLifecycle(ApplicationLifecycle.DEACTIVATE);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        runLifecycle(ApplicationLifecycle.STOP);
        // shutdown still runs tasks already queued, so the STOP queued just before it does take
        // place.
        m_embedded.shutdown();
        m_pipeReader.stopReading();
        m_testUtil.shutdownTestFramework();
        // Cleared only if it still points to this activity, so a newer Container stays reachable.
        if (s_container == this)
            s_container = null;
        super.onDestroy();
    }

    /**
     * Moves the application through the states off the main thread. A listener's failure stops the
     * moves and shows the shutdown notice.
     */
    private void runLifecycle(final int... states) {
        m_embedded.execute(new Runnable() {
            public void run() {
                try {
                    // States run in the order given; the first AdfException skips the rest of this
                    // batch.
                    for (int state : states)
                        m_lifecycle.transition(state);
                } catch (AdfException e) {
                    Trace.log(Utility.FrameworkLogger, Level.SEVERE, Container.class, "runLifecycle", e);
                    new LifecycleShutdownNotificationDialog(Container.this, m_application.getId(),
                                                            e.getMessage()).show();
                }
            }
        });
    }

    public ContainerTabHost getTabHost() {
        return m_tabHost;
    }

    public FragmentActivityManager getFragmentActivityManager() {
        return m_fragmentManager;
    }

    public TestUtil getTestUtil() {
        return m_testUtil;
    }

    public String getCurrentFeatureId() {
        return m_currentFeatureId;
    }
}
