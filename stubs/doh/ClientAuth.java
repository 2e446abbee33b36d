// Stand-in for the DNS tunnel library's doh.ClientAuth (gomobile interface for TLS client authentication to the
// DNS-over-HTTPS server); the generated doh.Doh binding names it. Nothing in the project implements it.
package doh;

public interface ClientAuth {
    byte[] getClientCertificate();

    byte[] getIntermediateCertificate();

    byte[] sign(byte[] data);
}
