/*
 * Empty ApiOptions implementation that declares no fields or methods of its own.
 */
package auth;

import apioptions.ApiOptions;

public final class AuthApiProvider implements ApiOptions {
}
