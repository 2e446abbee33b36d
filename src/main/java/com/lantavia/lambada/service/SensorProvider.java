/*
 * Singleton hook for extra monitors. As shown, init does nothing and getSensors returns null, so
 * LambadaObserverLogic adds no extra monitors. The context and listener arguments are ignored.
 */
package com.lantavia.lambada.service;

import app.monitor.BaseMonitor;

import core.AppContext;

import java.util.List;

public class SensorProvider {
    private static SensorProvider instance;

    static synchronized SensorProvider getInstance(final AppContext ignoredAppContext) {
        if (instance == null) {
            instance = new SensorProvider();
        }

        return instance;
    }

    private SensorProvider() {
    }

    public void init(final AppContext ignoredAppContext) {
    }

    public List<BaseMonitor> getSensors(final BaseMonitor.MonitorListener ignoredListener) {
        return null;
    }
}
