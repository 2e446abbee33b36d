/*
 * Lets an ApiKeyed implementation hand out its ProviderConfig.
 */
package app.config2;

import app.objectcheck.ProviderConfig;

import api.ApiKeyed;

public interface ConfigProvider extends ApiKeyed {

    ProviderConfig getConfig();
}
