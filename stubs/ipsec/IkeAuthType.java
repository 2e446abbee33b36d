package ipsec;

/**
 * Stand-in for strongSwan's {@code org.strongswan.android.data.VpnType} (strongSwan's Android app, renamed here):
 * how an IKEv2 profile authenticates.
 */
public enum IkeAuthType {
    IKEV2_EAP, IKEV2_CERT, IKEV2_CERT_EAP, IKEV2_EAP_TLS, IKEV2_BYOD_EAP
}
