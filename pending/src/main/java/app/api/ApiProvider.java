package app.api;

import app.utf8.ApiClock;

import core.ApiModule;
import core.ApiSettings;

import storage.ApiCache;
import storage.ApiStore;

/**
 * Accessors for the clock, store, cache and service configuration. getSettings returns the
 * ApiClock.
 */
public interface ApiProvider extends ApiModule, ApiSettings {
    ApiClock getSettings();

    ApiStore getStore();

    ApiCache getCache();

    ServiceConfig getConfig();
}
