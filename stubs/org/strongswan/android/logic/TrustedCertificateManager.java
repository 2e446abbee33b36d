package org.strongswan.android.logic;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import org.strongswan.android.security.LocalCertificateStore;

/**
 * Stand-in for strongSwan's {@code TrustedCertificateManager} (strongSwan's Android app): loads the CA
 * certificates charon may trust, from the platform's "AndroidCAStore" when there is one and from the local store.
 */
public class TrustedCertificateManager {
    private static final TrustedCertificateManager INSTANCE = new TrustedCertificateManager();

    private final Map<String, X509Certificate> certificates = new TreeMap<>();
    private boolean loaded;

    public static TrustedCertificateManager getInstance() {
        return INSTANCE;
    }

    public synchronized TrustedCertificateManager load() {
        if (loaded) return this;
        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null, null);
            Enumeration<String> aliases = store.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                Certificate certificate = store.getCertificate(alias);
                if (certificate instanceof X509Certificate) certificates.put(alias, (X509Certificate) certificate);
            }
        } catch (Exception e) {
            // No platform CA store (as on the JVM): only the local one counts.
        }
        for (Map.Entry<String, Certificate> entry : new LocalCertificateStore().aliases().entrySet()) {
            if (entry.getValue() instanceof X509Certificate) certificates.put("local:" + entry.getKey(), (X509Certificate) entry.getValue());
        }
        loaded = true;
        return this;
    }

    public synchronized boolean isLoaded() {
        return loaded;
    }

    public synchronized X509Certificate getCACertificateFromAlias(String alias) {
        return certificates.get(alias);
    }
}
