package org.strongswan.android.security;

import java.security.Provider;

/**
 * Stand-in for strongSwan's security provider that exposes {@link LocalCertificateStore} as the "LocalCertificateStore"
 * key store type (strongSwan's Android app). It registers the name only; nothing asks it for a key store here.
 */
public class LocalCertificateKeyStoreProvider extends Provider {
    public LocalCertificateKeyStoreProvider() {
        super("strongSwanLocalCertificateStore", 1.0, "strongSwan local certificate store (stand-in)");
    }
}
