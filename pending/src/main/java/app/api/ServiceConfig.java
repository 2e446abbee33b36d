package app.api;

import core.ApiKeyed;

/**
 * Configuration that supplies its key through getKey.
 */
public interface ServiceConfig extends ApiKeyed {
    String getKey();
}
