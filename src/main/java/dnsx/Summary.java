/*
 * Java proxy for a native DNS query summary record: every field lives on the native side and is
 * read or written through native getters and setters. A proxy either wraps an existing native
 * object handed over as a refnum or allocates a new one through the public constructor. Both paths
 * register with go.Seq, so the native object's lifetime follows this proxy. equals, hashCode and
 * toString are built only from the getters, so proxies of distinct native objects with the same
 * field values compare equal.
 */
package dnsx;

import go.Seq;

import java.util.Arrays;

public final class Summary implements Seq.Proxy {
    static { dnsx.Dnsx.touch(); }
    
    /**
     * Handle naming the native object; fixed for the proxy's life and passed to go.Seq for
     * reference counting.
     */
    private final int refnum;
    
    /**
     * Called when this proxy is handed to native code: it bumps the native reference count and
     * returns the handle, so the same native object is reached.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps an existing native object; package-private so only dnsx code can adopt a raw refnum.
     */
    Summary(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    /**
     * Allocates a fresh native object via __New and tracks it the same way as the wrapping
     * constructor.
     */
    public Summary() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    // methods
    public native Summary copy();
    public native void fillInto(Summary dns);
    public final native String getBlocklists();
    public final native String getID();
    public final native double getLatency();
    public final native String getQName();
    public final native long getQType();
    public final native long getRCode();
    public final native String getRData();
    public final native long getRTtl();
    public final native String getRelayServer();
    public final native String getServer();
    public final native long getStatus();
    public final native String getType();
    public final native void setBlocklists(String v);
    public final native void setID(String v);
    public final native void setLatency(double v);
    public final native void setQName(String v);
    public final native void setQType(long v);
    public final native void setRCode(long v);
    public final native void setRData(String v);
    public final native void setRTtl(long v);
    public final native void setRelayServer(String v);
    public final native void setServer(String v);
    public final native void setStatus(long v);
    public final native void setType(String v);
    
    /**
     * Compares the 12 fields in the same order as hashCode and stops at the first difference.
     * Strings are null-safe, so two nulls match; numbers use primitive comparison. Each getter is
     * a native call, so a full match costs 24 native calls.
     */
    @Override public boolean equals(Object o) {
	if (o == null || !(o instanceof Summary)) {
	    return false;
	}
	Summary that = (Summary)o;
	String thisType = this.getType();
	String thatType = that.getType();
	if (thisType == null) { if (thatType != null) { return false; }
	} else if(!thisType.equals(thatType)) { return false; }
	String thisID = this.getID();
	String thatID = that.getID();
	if (thisID == null) { if (thatID != null) { return false; }
	} else if(!thisID.equals(thatID)) { return false; }
	double thisLatency = this.getLatency();
	double thatLatency = that.getLatency();
	if (thisLatency != thatLatency) { return false; }
	String thisQName = this.getQName();
	String thatQName = that.getQName();
	if (thisQName == null) { if (thatQName != null) { return false; }
	} else if(!thisQName.equals(thatQName)) { return false; }
	long thisQType = this.getQType();
	long thatQType = that.getQType();
	if (thisQType != thatQType) { return false; }
	String thisRData = this.getRData();
	String thatRData = that.getRData();
	if (thisRData == null) { if (thatRData != null) { return false; }
	} else if(!thisRData.equals(thatRData)) { return false; }
	long thisRCode = this.getRCode();
	long thatRCode = that.getRCode();
	if (thisRCode != thatRCode) { return false; }
	long thisRTtl = this.getRTtl();
	long thatRTtl = that.getRTtl();
	if (thisRTtl != thatRTtl) { return false; }
	String thisServer = this.getServer();
	String thatServer = that.getServer();
	if (thisServer == null) { if (thatServer != null) { return false; }
	} else if(!thisServer.equals(thatServer)) { return false; }
	String thisRelayServer = this.getRelayServer();
	String thatRelayServer = that.getRelayServer();
	if (thisRelayServer == null) { if (thatRelayServer != null) { return false; }
	} else if(!thisRelayServer.equals(thatRelayServer)) { return false; }
	long thisStatus = this.getStatus();
	long thatStatus = that.getStatus();
	if (thisStatus != thatStatus) { return false; }
	String thisBlocklists = this.getBlocklists();
	String thatBlocklists = that.getBlocklists();
	if (thisBlocklists == null) { if (thatBlocklists != null) { return false; }
	} else if(!thisBlocklists.equals(thatBlocklists)) { return false; }
	return true;
    }
    
    @Override public int hashCode() {
        // Boxes the same 12 fields that equals checks, so equal objects get equal hashes; a null
        // string contributes 0 inside Arrays.hashCode.
        return Arrays.hashCode(new Object[] { getType(), getID(), getLatency(), getQName(), getQType(), getRData(), getRCode(), getRTtl(), getServer(), getRelayServer(), getStatus(), getBlocklists(),  });
    }
    
    @Override public String toString() {
        // Lists every field as Name:value with a comma after each, including the last, e.g.
        // Summary{Type:x,...,Blocklists:y,}; null strings print as null.
        StringBuilder b = new StringBuilder();
        b.append("Summary").append("{");
        b.append("Type:").append(getType()).append(",");
        b.append("ID:").append(getID()).append(",");
        b.append("Latency:").append(getLatency()).append(",");
        b.append("QName:").append(getQName()).append(",");
        b.append("QType:").append(getQType()).append(",");
        b.append("RData:").append(getRData()).append(",");
        b.append("RCode:").append(getRCode()).append(",");
        b.append("RTtl:").append(getRTtl()).append(",");
        b.append("Server:").append(getServer()).append(",");
        b.append("RelayServer:").append(getRelayServer()).append(",");
        b.append("Status:").append(getStatus()).append(",");
        b.append("Blocklists:").append(getBlocklists()).append(",");
        return b.append("}").toString();
    }
}
