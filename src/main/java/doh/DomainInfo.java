/*
 * Proxy for a native record holding a single TTL, read and written through native calls. Equality,
 * hashing and text form use only that TTL.
 */
package doh;

import go.Seq;

import java.util.Arrays;

public final class DomainInfo implements Seq.Proxy {
    static { doh.Doh.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    DomainInfo(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public DomainInfo() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    // methods
    public final native long getTTL();
    public final native void setTTL(long v);
    
    /**
     * Two instances are equal exactly when their TTLs match, whichever native objects back them.
     */
    @Override public boolean equals(Object o) {
	if (o == null || !(o instanceof DomainInfo)) {
	    return false;
	}
	DomainInfo that = (DomainInfo)o;
	long thisTTL = this.getTTL();
	long thatTTL = that.getTTL();
	if (thisTTL != thatTTL) { return false; }
	return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] { getTTL(),  });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DomainInfo").append("{");
        // Prints e.g. DomainInfo{TTL:300,}, with the trailing comma.
        b.append("TTL:").append(getTTL()).append(",");
        return b.append("}").toString();
    }
}
