package org.strongswan.android.security;

import java.security.cert.Certificate;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for strongSwan's {@code LocalCertificateStore} (strongSwan's Android app): user-imported CA
 * certificates by alias, kept in memory. {@code b} is the provider of its context (the charon service sets it).
 */
public class LocalCertificateStore {
    public static LocalCertificateStoreContextProvider b;

    private static final Map<String, Certificate> CERTIFICATES = new TreeMap<>();

    public boolean addCertificate(String alias, Certificate certificate) {
        synchronized (CERTIFICATES) {
            return CERTIFICATES.put(alias, certificate) == null;
        }
    }

    public Certificate getCertificate(String alias) {
        synchronized (CERTIFICATES) {
            return CERTIFICATES.get(alias);
        }
    }

    public Map<String, Certificate> aliases() {
        synchronized (CERTIFICATES) {
            return new TreeMap<>(CERTIFICATES);
        }
    }
}
