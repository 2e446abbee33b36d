/*
 * Proxy for a native record pairing an IP string with a TTL. Both values live on the native side
 * and are reached through native getters and setters. Equality, hashing and text form derive from
 * those two values alone.
 */
package doh;

import go.Seq;

import java.util.Arrays;

public final class IPInfo implements Seq.Proxy {
    static { doh.Doh.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    IPInfo(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public IPInfo() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    // methods
    public final native String getIP();
    public final native long getTTL();
    public final native void setIP(String v);
    public final native void setTTL(long v);
    
    @Override public boolean equals(Object o) {
	if (o == null || !(o instanceof IPInfo)) {
	    return false;
	}
	IPInfo that = (IPInfo)o;
	// IP is compared null-safely, so two null IPs match, then TTL numerically; the backing native
	// object is not compared.
	String thisIP = this.getIP();
	String thatIP = that.getIP();
	if (thisIP == null) { if (thatIP != null) { return false; }
	} else if(!thisIP.equals(thatIP)) { return false; }
	long thisTTL = this.getTTL();
	long thatTTL = that.getTTL();
	if (thisTTL != thatTTL) { return false; }
	return true;
    }
    
    @Override public int hashCode() {
        // Uses the same two fields as equals, so equal objects get equal hashes.
        return Arrays.hashCode(new Object[] { getIP(), getTTL(),  });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("IPInfo").append("{");
        b.append("IP:").append(getIP()).append(",");
        b.append("TTL:").append(getTTL()).append(",");
        return b.append("}").toString();
    }
}
