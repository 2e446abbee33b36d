package com.lantavia.lambada.stats;

import core.AppContext;

/**
 * Foreground usage statistics of the behaviour monitoring; created once, when LambadaControl
 * initializes.
 */
public class ForegroundStats {
    private static ForegroundStats instance;

    private final AppContext context;

    private ForegroundStats(AppContext context) {
        this.context = context;
    }

    public static synchronized ForegroundStats getInstance(AppContext context) {
        if (instance == null) {
            instance = new ForegroundStats(context);
        }
        return instance;
    }
}
