package org.strongswan.android.security;

import android.content.Context;

/**
 * Stand-in for strongSwan's hook that gives its local certificate store a context (strongSwan's Android app).
 */
public interface LocalCertificateStoreContextProvider {
    Context onProvideContext();
}
