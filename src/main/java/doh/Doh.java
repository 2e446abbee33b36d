/*
 * Entry point for the doh native library. Its static initializer prepares go.Seq and dnsx before
 * running the native init, and touch() lets every other doh class trigger that initializer first.
 * Static natives handle three handler registrations (events handler, cache methods, whitelist
 * manager) and EDNS padding. Private proxy classes let native implementations of the callback
 * interfaces be used as Java objects.
 */
package doh;

import dnsx.Dnsx;

import go.Seq;

public abstract class Doh {
    private Doh() {}
    
    private static native void _init();
    static {
        Seq.touch();
        Dnsx.touch();
        _init();
    }
    /**
     * Empty body: calling it only forces this class, and so the static block above, to initialize.
     */
    public static void touch() {}
    
    public static final long OptResourcePaddingCode = 12L;
    public static final long PaddingBlockSize = 128L;
    
    /**
     * Native failures surface as a checked Exception.
     */
    public static native byte[] addEdnsPadding(byte[] p0) throws java.lang.Exception;
    public static native DoHEventsHandler getEventsHandler();
    public static native CacheMethods getMethods();
    public static native IWhitelistManager getWhitelistManager();
    public static native ParentalQuery newParentalQuery();
    /**
     * Setters pass a Java implementation to native code; the matching getters return the
     * registered value, possibly as one of the proxy classes below.
     */
    public static native void setEventsHandler(DoHEventsHandler handler);
    public static native void setMethods(CacheMethods methods);
    public static native void setWhitelistManager(IWhitelistManager manager);
    /**
     * Each proxy implements an interface by forwarding to a native object named by refnum, tracked
     * with go.Seq like the public data classes.
     */
    private static final class proxyClientAuth implements Seq.Proxy, doh.ClientAuth {
        private final int refnum;
        
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        proxyClientAuth(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        // methods
        public native byte[] getClientCertificate();
        public native byte[] getIntermediateCertificate();
        public native byte[] sign(byte[] data);
    }
    
    private static final class proxyDoHEventsHandler implements Seq.Proxy, doh.DoHEventsHandler {
        private final int refnum;
        
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        proxyDoHEventsHandler(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        // methods
        public native void onBlockDomain(ParentalQuery p0);
    }
    
    private static final class proxyCacheMethods implements Seq.Proxy, doh.CacheMethods {
        private final int refnum;
        
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        proxyCacheMethods(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        // methods
        public native ParentalQuery cacheStrongDnsDomainIp(ParentalQuery p0);
        public native ParentalQuery isStrongDnsDomainCached(byte[] domain, boolean isIPv6);
    }
    
    private static final class proxyIWhitelistManager implements Seq.Proxy, doh.IWhitelistManager {
        private final int refnum;
        
        @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        proxyIWhitelistManager(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
        
        // methods
        public native boolean isWhitelisted(String trie);
    }
    
}
