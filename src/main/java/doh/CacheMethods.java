/*
 * Two-method contract that a Java implementation can register through Doh.setMethods.
 */
package doh;

public interface CacheMethods {
    ParentalQuery cacheStrongDnsDomainIp(ParentalQuery p0);
    ParentalQuery isStrongDnsDomainCached(byte[] p0, boolean p1);
}
