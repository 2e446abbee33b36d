package app.api;

import core.ApiBase;

/**
 * Joins ApiBase and ApiProvider and declares no members of its own.
 */
public interface ApiEnvironment extends ApiBase, ApiProvider {

}
