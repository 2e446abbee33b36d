/*
 * Makes the VPN authentication-type enum Parcelable by writing the constant's name as a string and
 * turning it back into a constant with valueOf.
 */
package com.cyvano.vpn.module.strongswan.api.model

import android.os.Parcel
import android.os.Parcelable

enum class StrongSwanVpnType : Parcelable {
    IKEV2_EAP, IKEV2_CERT, IKEV2_CERT_EAP, IKEV2_EAP_TLS, IKEV2_BYOD_EAP;

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
    }

    class Creator : Parcelable.Creator<StrongSwanVpnType> {
        override fun createFromParcel(parcel: Parcel): StrongSwanVpnType {
            // valueOf throws if the string read matches no constant, for example after a constant
            // is renamed.
            return StrongSwanVpnType.valueOf(parcel.readString())
        }

        override fun newArray(size: Int): Array<StrongSwanVpnType?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StrongSwanVpnType> = Creator()
    }
}
