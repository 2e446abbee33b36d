// Stand-in for the DNS tunnel library's dnsx.Transport (a DNS upstream); doh.Atomic only holds one.
package dnsx;

public interface Transport {
    String getID();

    String getAddr();
}
