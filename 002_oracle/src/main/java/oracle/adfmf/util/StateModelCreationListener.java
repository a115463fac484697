package oracle.adfmf.util;

/**
 * Told of each listener instance that a BasicStateModel creates.
 */
public interface StateModelCreationListener {
    void onListenerCreated(Object listener);
}
