/*
 * Gives the framework an application lifecycle listener whose callbacks all do nothing.
 */
package it.dallatec.application;

import oracle.adfmf.application.LifeCycleListener;

public class LifeCycleListenerImpl implements LifeCycleListener {
    public void start() {
    }

    public void stop() {
    }

    public void activate() {
    }

    public void deactivate() {
    }
}
