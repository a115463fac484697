package oracle.adfmf.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import oracle.adfmf.framework.exception.AdfException;
import oracle.adfmf.performance.Monitor;
import oracle.adfmf.performance.MonitorFactory;
import oracle.adfmf.util.logging.Trace;

/**
 * General state model implementation that delegates the validation of state transitions to the
 * derived class and supports lifecycle listeners.
 */
public abstract class BasicStateModel {

    public BasicStateModel(String[] states, String[] methods) {
        this(states, methods, null);
    }

    /**
     * states and methods are parallel arrays indexed by state id. methods[i] names the listener
     * method invoked on entering states[i]. The listener may be null.
     */
    public BasicStateModel(String[] states, String[] methods, StateModelCreationListener listener) {
        super();
        _listeners = new HashMap<String, ListenerDescriptor>();
        _order = new CopyOnWriteArrayList<String>();

        _states = states;
        _methods = methods;
        _creationListener = listener;
    }


    /*
     * Properties
     */
    public synchronized int getCurrentStateId() {
        return _currentState;
    }
    
    public synchronized String getCurrentState() {
        // -1 is the initial value, meaning no transition has completed yet.
        return _currentState < 0 ? "UNINITIALIZED" : _states[_currentState];
    }

    public String[] getStates() {
        return _states;
    }

    /*
     * Listener management
     */
    public synchronized void registerListener(int order, Object listener) {
        // Listeners are deduplicated by class name, so a second instance of an already registered
        // class is ignored. Any failure, including a NullPointerException from a null listener, is
        // swallowed.
        try {
            String classname = listener.getClass().getName();

            if (!isListenerRegistered(classname)) {
                addListener(order, classname, listener, false, null);
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Insert the listener at the given position in the call order, or append it if the position
     * is out of range, and record its descriptor.
     */
    private void addListener(int order, String classname, Object listener, boolean isClient,
                             List<String> methods) {
        // Positions 0 to size insert; anything else appends. For example, with two registered
        // listeners, order 1 puts the new one between them, while -1 or 5 appends it.
        if (order >= 0 && order <= _order.size()) {
            _order.add(order, classname);
        } else {
            _order.add(classname);
        }

        // A null listener is created later from the class name on first use.
        ListenerDescriptor ld = new ListenerDescriptor(classname, listener, isClient, methods);
        _listeners.put(classname, ld);
    }

    public synchronized void registerListener(int order, String classname) {
        if (!isListenerRegistered(classname)) {
            addListener(order, classname, null, false, null);
        }
    }

    /**
     * Register a listener and specify which methods the listener should respond to.
     * 
     * @param classname the listener class name
     * @param methods the lifecycle methods the listener should be called for
     */
    public synchronized void registerListener(String classname, List<String> methods) {
        if (!isListenerRegistered(classname)) {
            // Client listeners go into position 1, or at the end when the list is empty. Their
            // instances can be dropped by clearClientListenerInstances.
            addListener(1, classname, null, true, methods);
        }
    }
    
    public void registerListener(Object listener) {
        if (listener != null) {
            // -1 always appends to the end of the call order.
            registerListener(-1, listener);
        }
    }

    public void registerListener(String classname) {
        if (Utility.isNotEmpty(classname)) {
            registerListener(1, classname);
        }
    }

    public void unregisterListener(Object listener) {
        if (listener != null) {
            String classname = listener.getClass().getName();

            unregisterListener(classname);
        }
    }

    public synchronized void unregisterListener(String classname) {
        if (Utility.isNotEmpty(classname)) {
            _order.remove(classname);
            _listeners.remove(classname);
        }
    }

    public synchronized boolean isListenerRegistered(String classname) {
        return _listeners.containsKey(classname);
    }

    public synchronized void clearClientListenerInstances() {
        // Only the instances are cleared; the descriptors stay registered, so the next transition
        // recreates each listener from its class name.
        for (ListenerDescriptor ld : _listeners.values()) {
            if (ld.isClient()) {
                ld.setListener(null);
            }
        }
    }

    /*
     * State Transition methods
     */
    /**
     * Execute the state transition without arguments and update the current state
     * 
     * @param nextState state index
     */
    public void transition(int nextState) throws AdfException {
        if (Utility.FrameworkLogger.isLoggable(Level.FINE)) {
            Trace.log(Utility.FrameworkLogger,
                      Level.FINE,
                      this.getClass(),
                      "transition",
                      "attempting to transition from {0} to {1}",
                      new Object[] { _currentState > -1 ? _states[_currentState] : "UNINITIALIZED",
                                     _states[nextState] });
        }

        transition(nextState, null, true);
    }

    /**
     * Execute the state transition with arguments and optionally change the current state
     * 
     * @param nextState state index
     * @param in_args arguments to pass to each listener
     * @param updateState execute internal state transition code
     */
    public void transition(int nextState, Object[] in_args, boolean updateState) throws AdfException {
        if (Utility.FrameworkLogger.isLoggable(Level.FINE)) {
            Trace.log(Utility.FrameworkLogger,
                      Level.FINE,
                      this.getClass(),
                      "transition",
                      "attempting to transition from {0} to {1}",
                      new Object[] { _currentState > -1 ? _states[_currentState] : "UNINITIALIZED",
                                     _states[nextState] });
        }

        // Nothing happens when the subclass rejects the transition: no exception is thrown, no
        // listener runs, and the state is unchanged.
        if (validTransition(nextState)) {
            if (nextState == _currentState) {
                // we're already in this state, so we shouldn't transition
                return;
            }
            Object[] args;
            Class[] argTypes;

            // TODO need to check to see if any of the args are null
            if (in_args == null) {
                // Shared empty arrays avoid an allocation on the common case of a transition with
                // no arguments.
                argTypes = _sNoArgTypes;
                args = _sNoArgs;
            } else {
                args = in_args;
                int numParam = args.length;
                argTypes = new Class[numParam];
                for (int i = 0; i < numParam; i++) {
                    // NOTE: this will break in cases where type is an interface
                    argTypes[i] = args[i].getClass();
                }
            }

            // This is captured so that a nested transition made by a listener can be detected
            // below.
            int initialStateId = getCurrentStateId();
            String errors = executeLifecycleListeners(nextState, args, argTypes);

            // Every listener has already run at this point, even after an earlier one failed. Any
            // failure aborts the state update.
            if (errors.length() > 0) {
                // A listener propagated an error back into the lifecycle.
                throw new AdfException(new InternalError(errors));
            }

            // only update the internal state if we haven't been
            // interrupted
            if (updateState && initialStateId == getCurrentStateId()) {
                // The state is skipped when updateState is false, or when a listener moved the
                // model elsewhere, so a nested transition is not overwritten.
                synchronized (this) {
                    _currentState = nextState;
                }
            }
        }
    }

    /*
     * State transition implementation
     */
    private String executeLifecycleListeners(int nextState, Object[] args, Class[] argTypes) {

        StringBuilder errors = new StringBuilder("");

        // notify listeners of transition
        if (_listeners.size() > 0) {
            // nextState must be a valid index into the methods array.
            String methodName = _methods[nextState];

            // TODO Have a representation of the argTypes in the registered
            // listeners so we can find the method without having to allocate
            // the listener.  This would alleviate allocating listeners that
            // don't implement the method.
            for (String classname : _order) {
                // _order is a CopyOnWriteArrayList, so this loop iterates over a snapshot and
                // causes no ConcurrentModificationException. Listeners registered during the loop
                // are not called in this pass; one removed during it has no descriptor and is skipped.
                ListenerDescriptor listenerDesc;
                synchronized (this) {
                    listenerDesc = _listeners.get(classname);
                }

                // getListener may create the listener here, and its AdfException is outside the
                // try below, so it ends this loop and propagates out of transition.
                if (listenerDesc != null && listenerDesc.shouldImplementMethod(methodName)) {
                    Object listener = listenerDesc.getListener();

                    // TODO if we allow any listener to have any method signature
                    // then we will need to revisit this and use getDeclaredMethods and iterate
                    Method method = Utility.getMethod(listener, methodName, argTypes);
                    // A listener without a matching method for the exact runtime argument classes
                    // is skipped silently.
                    if (method != null) {
                        try {
                            if (Utility.FrameworkLogger.isLoggable(Level.FINE)) {
                                Trace.log(Utility.FrameworkLogger, Level.FINE, this.getClass(),
                                          "transition", "invoking {0}.{1}",
                                          new Object[] { classname, methodName });
                            }

                            Monitor monitor = null;
                            if (Utility.PerformanceMonitorCaptured.isLoggable(Level.FINE)) {
                                monitor = MonitorFactory.getInstance().getMonitor("BasicStateModel.executeLifecycleListeners", method.toString(), Level.FINE, "framework.initialization.BasicStateModel.executeLifecycleListeners");
                                monitor.start();
                            }
                            // The finally block records timing even when the invocation throws.
                            try {
                                method.invoke(listener, args);
                            } finally {
                                if (monitor != null) {
                                    monitor.addObservation();
                                }
                            }
                        } catch (Exception ex) {
                            Throwable tempException = ex;
                            // The exception is unwrapped so that the listener's own exception, not
                            // the reflection wrapper, appears in the error text.
                            if (ex instanceof InvocationTargetException) {
                                tempException =
                                        ((InvocationTargetException)ex).getTargetException();
                            }
                            // Each failing listener adds one line, for example "com.x.L:
                            // java.lang.IllegalStateException: msg".
                            errors.append(classname).append(": ").append(tempException).append("\n");
                        }
                    }
                }
            }
        }

        return errors.toString();
    }

    /**
     * Checks to see if the transition is valid.
     * @param nextStateId
     * @return True if it is a valid transition.
     */
    protected abstract boolean validTransition(int nextStateId);

    /**
     * -1 means uninitialized. Otherwise this is an index into _states.
     */
    private int _currentState = -1;
    private String[] _states = null;
    private String[] _methods = null;
    private Map<String, ListenerDescriptor> _listeners = null;
    private List<String> _order = null;
    private StateModelCreationListener _creationListener = null;

    /*
     * private variables for speeding up simple transitions
     */
    private static final Object[] _sNoArgs = new Object[] {};
    private static final Class[] _sNoArgTypes = new Class[] {};

    /**
     * Class used to persist listener information since the creation of the listener can be delayed.
     * 
     * Only used internally.
     */
    class ListenerDescriptor {

        private String _classname;
        private Object _listener;
        private boolean _isClient;
        private List<String> _methods;

        private ListenerDescriptor(String classname, Object listener, boolean isClient,
                                   List<String> methods) {
            _classname = classname;
            _listener = listener;
            _isClient = isClient;
            _methods = methods;
        }

        public Object getListener() {
            // The listener is created lazily once. The creation listener is notified for every new
            // instance, including ones recreated after the instances have been cleared.
            if (_listener == null) {
                _listener = instantiateListener(_classname);

                if( _listener != null && _creationListener != null ) {
                    _creationListener.onListenerCreated(_listener);
                }
            }

            return _listener;
        }

        public void setListener(Object listener) {
            _listener = listener;
        }

        public boolean isClient() {
            return _isClient;
        }

        /**
         * Returns true if the listener should be called for the method's lifecycle.
         */
        public boolean shouldImplementMethod(String methodName) {
            // Without a method list, the listener is called for every method.
            return _methods == null || _methods.isEmpty() ? true : _methods.contains(methodName);
        }

        /**
         * Stores the new instance in _listener as well as returning it. With an empty class name
         * it returns the current value unchanged.
         */
        private Object instantiateListener(String classname) {
            if (Utility.isNotEmpty(classname)) {
                try {
                    final Class clazz = Utility.loadClass(classname);

                    // instantiate the class
                    _listener = clazz.newInstance();

                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                    // There was an error loading the class
                    Trace.logSevere(Utility.FrameworkLogger, BasicStateModel.class,
                                    "instantiateListener", "oracle.adfmf.resource.SharedErrorBundle",
                                    "ADF-MF-11100", new Object[] { classname, ex.getClass().getName() });

                    if (Utility.FrameworkLogger.isLoggable(Level.FINE)) {
                        Trace.log(Utility.FrameworkLogger, Level.FINE, BasicStateModel.class,
                                  "instantiateListener", ex.getLocalizedMessage());
                    }
                    // A load failure is logged as severe and then rethrown. AdfException needs no
                    // throws clause here, so it is unchecked.
                    throw new AdfException("ERROR", "oracle.adfmf.resource.SharedErrorBundle",
                                           "ADF-MF-11100",
                                           new Object[] { classname, ex });
                }
            }

            return _listener;
        }
    }
}
