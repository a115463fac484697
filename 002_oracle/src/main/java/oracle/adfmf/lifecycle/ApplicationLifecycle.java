package oracle.adfmf.lifecycle;

import oracle.adfmf.util.BasicStateModel;

/**
 * The application's lifecycle: start, then activate and deactivate in turn, then stop. Each
 * state calls the LifeCycleListener method of the same name.
 */
public class ApplicationLifecycle extends BasicStateModel {
    public static final int START = 0;
    public static final int ACTIVATE = 1;
    public static final int DEACTIVATE = 2;
    public static final int STOP = 3;

    public ApplicationLifecycle() {
        super(new String[] { "STARTED", "ACTIVATED", "DEACTIVATED", "STOPPED" },
              new String[] { "start", "activate", "deactivate", "stop" });
    }

    protected boolean validTransition(int nextStateId) {
        switch (getCurrentStateId()) {
        case -1:
            return nextStateId == START;
        case START:
        case DEACTIVATE:
            return nextStateId == ACTIVATE || nextStateId == STOP;
        case ACTIVATE:
            return nextStateId == DEACTIVATE || nextStateId == STOP;
        default:
            return false;
        }
    }
}
