package oracle.adfmf.application;

/**
 * The application's lifecycle, as the container runs it.
 */
public interface LifeCycleListener {
    void start();

    void stop();

    void activate();

    void deactivate();
}
