/*
 * Holds a strongSwan VPN connection profile as an immutable value that Android can pass through a
 * Parcel. writeToParcel writes the fields in a fixed order, and Creator.createFromParcel reads
 * them back in exactly that order, so the two must always change together. The nullable Int and
 * set fields each start with a 1/0 presence flag. vpnType is written by its own Parcelable code in
 * the middle of the stream.
 */
package com.cyvano.vpn.module.strongswan.api.model

import android.os.Parcel
import android.os.Parcelable
import java.util.SortedSet
import java.util.TreeSet

data class StrongSwanVpnProfile(
    val hostName: String? = null,
    val username: String? = null,
    val password: String? = null,
    val certificateAlias: String? = null,
    val userCertificateAlias: String? = null,
    val remoteId: String? = null,
    val localId: String? = null,
    val mtu: Int? = null,
    val port: Int? = null,
    val splitTunneling: SortedSet<String>? = null,
    val vpnType: StrongSwanVpnType = StrongSwanVpnType.IKEV2_EAP,
    val dns: String? = null,
    val routes: String? = null,
    val domains: List<String>? = null
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(hostName)
        out.writeString(username)
        out.writeString(password)
        out.writeString(certificateAlias)
        out.writeString(userCertificateAlias)
        out.writeString(remoteId)
        out.writeString(localId)

        // Writes the presence flag and then the value, or the flag 0 alone. For example, mtu =
        // 1400 writes 1 then 1400, and a null mtu writes only 0, which the reader maps back to
        // null.
        mtu?.let {
            out.writeInt(1)
            out.writeInt(it)
        } ?: run {
            out.writeInt(0)
        }

        port?.let {
            out.writeInt(1)
            out.writeInt(it)
        } ?: run {
            out.writeInt(0)
        }

        splitTunneling?.let { split ->
            out.writeInt(1)
            // The element count follows the flag so the reader knows how many strings to read.
            // Elements are written in the set's sorted iteration order.
            out.writeInt(split.size)
            split.forEach { out.writeString(it) }
        } ?: run {
            out.writeInt(0)
        }

        // Writes the enum's name string at this point in the stream. StrongSwanVpnType.CREATOR
        // must read it back at the same position.
        vpnType.writeToParcel(out, flags)
        out.writeString(dns)
        out.writeString(routes)
        out.writeStringList(domains)
    }

    class Creator : Parcelable.Creator<StrongSwanVpnProfile> {
        override fun createFromParcel(parcel: Parcel): StrongSwanVpnProfile {
            return StrongSwanVpnProfile(
                hostName = parcel.readString(),
                username = parcel.readString(),
                password = parcel.readString(),
                certificateAlias = parcel.readString(),
                userCertificateAlias = parcel.readString(),
                remoteId = parcel.readString(),
                localId = parcel.readString(),
                mtu = if (parcel.readInt() == 0) null else parcel.readInt(),
                port = if (parcel.readInt() == 0) null else parcel.readInt(),
                splitTunneling = if (parcel.readInt() == 0) null else {
                    // Reads the count only after a nonzero flag. For example, the values 1, 2,
                    // "a", "b" rebuild the TreeSet {a, b}.
                    val size = parcel.readInt()
                    val tree = TreeSet<String>()
                    var i = 0
                    while (i != size) {
                        tree.add(parcel.readString())
                        i++
                    }
                    tree
                },
                vpnType = StrongSwanVpnType.CREATOR.createFromParcel(parcel),
                dns = parcel.readString(),
                routes = parcel.readString(),
                domains = parcel.createStringArrayList()
            )
        }

        override fun newArray(size: Int): Array<StrongSwanVpnProfile?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StrongSwanVpnProfile> = Creator()
    }
}
