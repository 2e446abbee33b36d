/*
 * Proxy for a native holder of a dnsx Transport. store and load are native calls, so the Java
 * object keeps no copy of the value, only its refnum.
 */
package doh;

import dnsx.Transport;

import go.Seq;

import java.util.Arrays;

public final class Atomic implements Seq.Proxy {
    static { doh.Doh.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    Atomic(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public Atomic() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    
    // methods
    public native Transport load();
    public native void store(Transport x);
    
    @Override public boolean equals(Object o) {
	// No fields are compared, so any two Atomic instances are equal whatever Transport they hold;
	// hashCode is always 1 to match.
	if (o == null || !(o instanceof Atomic)) {
	    return false;
	}
	Atomic that = (Atomic)o;
	return true;
    }
    
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {  });
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Atomic").append("{");
        return b.append("}").toString();
    }
}
