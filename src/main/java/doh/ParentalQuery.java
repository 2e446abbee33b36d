/*
 * Proxy for a native query record carrying a domain, its IPs, two flags and several byte-array
 * fields, four of which have a separate long length field. All values stay on the native side
 * behind native getters and setters; the Java object holds only the refnum. Instances come from
 * the public constructor or Doh.newParentalQuery, or are passed to and returned from the
 * CacheMethods and DoHEventsHandler interfaces. equals, hashCode and toString read every field
 * back through those natives.
 */
package doh;

import go.Seq;

import java.util.Arrays;

public final class ParentalQuery implements Seq.Proxy {
    static { doh.Doh.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps an existing native object; package-private so only doh code can adopt a raw refnum.
     */
    ParentalQuery(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    private static native int __NewParentalQuery();
    
    /**
     * Allocates through __NewParentalQuery rather than a plain __New, then tracks the refnum like
     * the wrapping constructor.
     */
    public ParentalQuery() { this.refnum = __NewParentalQuery(); Seq.trackGoRef(refnum, this); }
    
    // methods
    public final native byte[] getBlockedReason();
    /**
     * Length fields are separate values; nothing in this class derives them from the arrays or
     * keeps the two in step.
     */
    public final native long getBlockedReasonLen();
    public final native byte[] getCategories();
    public final native long getCategoriesLen();
    public final native byte[] getDecisionMaker();
    public final native long getDecisionMakerLen();
    public final native byte[] getDomain();
    public final native byte[] getFeatureRequest();
    public final native byte[] getIPs();
    public final native boolean getIsIPv6();
    public final native byte[] getMetadata();
    public final native boolean getOnFallback();
    public final native byte[] getStatus();
    public final native long getStatusLen();
    public final native void setBlockedReason(byte[] v);
    public final native void setBlockedReasonLen(long v);
    public final native void setCategories(byte[] v);
    public final native void setCategoriesLen(long v);
    public final native void setDecisionMaker(byte[] v);
    public final native void setDecisionMakerLen(long v);
    public final native void setDomain(byte[] v);
    public final native void setFeatureRequest(byte[] v);
    public final native void setIPs(byte[] v);
    public final native void setIsIPv6(boolean v);
    public final native void setMetadata(byte[] v);
    public final native void setOnFallback(boolean v);
    public final native void setStatus(byte[] v);
    public final native void setStatusLen(long v);
    
    /**
     * Checks the two flags first, then each byte array by content with Arrays.equals, then each
     * length field. A null array matches only null, so a null array and an empty one differ. All
     * 14 fields are compared, which takes 28 native getter calls when every field matches.
     */
    @Override public boolean equals(Object o) {
	if (o == null || !(o instanceof ParentalQuery)) {
	    return false;
	}
	ParentalQuery that = (ParentalQuery)o;
	boolean thisOnFallback = this.getOnFallback();
	boolean thatOnFallback = that.getOnFallback();
	if (thisOnFallback != thatOnFallback) { return false; }
	boolean thisIsIPv6 = this.getIsIPv6();
	boolean thatIsIPv6 = that.getIsIPv6();
	if (thisIsIPv6 != thatIsIPv6) { return false; }
	byte[] thisDomain = this.getDomain();
	byte[] thatDomain = that.getDomain();
	if (thisDomain == null) { if (thatDomain != null) { return false; }
	} else if(!Arrays.equals(thisDomain, thatDomain)) { return false; }
	byte[] thisIPs = this.getIPs();
	byte[] thatIPs = that.getIPs();
	if (thisIPs == null) { if (thatIPs != null) { return false; }
	} else if(!Arrays.equals(thisIPs, thatIPs)) { return false; }
	byte[] thisMetadata = this.getMetadata();
	byte[] thatMetadata = that.getMetadata();
	if (thisMetadata == null) { if (thatMetadata != null) { return false; }
	} else if(!Arrays.equals(thisMetadata, thatMetadata)) { return false; }
	byte[] thisFeatureRequest = this.getFeatureRequest();
	byte[] thatFeatureRequest = that.getFeatureRequest();
	if (thisFeatureRequest == null) { if (thatFeatureRequest != null) { return false; }
	} else if(!Arrays.equals(thisFeatureRequest, thatFeatureRequest)) { return false; }
	byte[] thisStatus = this.getStatus();
	byte[] thatStatus = that.getStatus();
	if (thisStatus == null) { if (thatStatus != null) { return false; }
	} else if(!Arrays.equals(thisStatus, thatStatus)) { return false; }
	// Lengths are compared independently of the arrays, so equal arrays with different length
	// values make the objects unequal.
	long thisStatusLen = this.getStatusLen();
	long thatStatusLen = that.getStatusLen();
	if (thisStatusLen != thatStatusLen) { return false; }
	byte[] thisCategories = this.getCategories();
	byte[] thatCategories = that.getCategories();
	if (thisCategories == null) { if (thatCategories != null) { return false; }
	} else if(!Arrays.equals(thisCategories, thatCategories)) { return false; }
	long thisCategoriesLen = this.getCategoriesLen();
	long thatCategoriesLen = that.getCategoriesLen();
	if (thisCategoriesLen != thatCategoriesLen) { return false; }
	byte[] thisDecisionMaker = this.getDecisionMaker();
	byte[] thatDecisionMaker = that.getDecisionMaker();
	if (thisDecisionMaker == null) { if (thatDecisionMaker != null) { return false; }
	} else if(!Arrays.equals(thisDecisionMaker, thatDecisionMaker)) { return false; }
	long thisDecisionMakerLen = this.getDecisionMakerLen();
	long thatDecisionMakerLen = that.getDecisionMakerLen();
	if (thisDecisionMakerLen != thatDecisionMakerLen) { return false; }
	byte[] thisBlockedReason = this.getBlockedReason();
	byte[] thatBlockedReason = that.getBlockedReason();
	if (thisBlockedReason == null) { if (thatBlockedReason != null) { return false; }
	} else if(!Arrays.equals(thisBlockedReason, thatBlockedReason)) { return false; }
	long thisBlockedReasonLen = this.getBlockedReasonLen();
	long thatBlockedReasonLen = that.getBlockedReasonLen();
	if (thisBlockedReasonLen != thatBlockedReasonLen) { return false; }
	return true;
    }
    
    @Override public int hashCode() {
        // deepHashCode hashes the byte arrays by content, matching Arrays.equals in equals.
        // Arrays.hashCode would hash them by identity, and equal objects could then get different
        // hashes.
        return Arrays.deepHashCode(new Object[] { getOnFallback(), getIsIPv6(), getDomain(), getIPs(), getMetadata(), getFeatureRequest(), getStatus(), getStatusLen(), getCategories(), getCategoriesLen(), getDecisionMaker(), getDecisionMakerLen(), getBlockedReason(), getBlockedReasonLen(),  });
    }
    
    @Override public String toString() {
        // Fields appear in the same order as in equals. Byte arrays are appended as objects, so
        // they show as the array type and identity hash, not their bytes.
        StringBuilder b = new StringBuilder();
        b.append("ParentalQuery").append("{");
        b.append("OnFallback:").append(getOnFallback()).append(",");
        b.append("IsIPv6:").append(getIsIPv6()).append(",");
        b.append("Domain:").append(getDomain()).append(",");
        b.append("IPs:").append(getIPs()).append(",");
        b.append("Metadata:").append(getMetadata()).append(",");
        b.append("FeatureRequest:").append(getFeatureRequest()).append(",");
        b.append("Status:").append(getStatus()).append(",");
        b.append("StatusLen:").append(getStatusLen()).append(",");
        b.append("Categories:").append(getCategories()).append(",");
        b.append("CategoriesLen:").append(getCategoriesLen()).append(",");
        b.append("DecisionMaker:").append(getDecisionMaker()).append(",");
        b.append("DecisionMakerLen:").append(getDecisionMakerLen()).append(",");
        b.append("BlockedReason:").append(getBlockedReason()).append(",");
        b.append("BlockedReasonLen:").append(getBlockedReasonLen()).append(",");
        return b.append("}").toString();
    }
}
