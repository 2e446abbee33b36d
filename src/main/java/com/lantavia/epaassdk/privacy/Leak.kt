/*
 * Gson-mapped, Serializable record of one leak found for an email.
 */
package com.lantavia.epaassdk.privacy

import android.text.TextUtils

import java.io.Serializable

import com.google.gson.annotations.SerializedName

class Leak: Serializable {

    @SerializedName("email")
    var email: String? = null

    @SerializedName("info")
    var info: Collection<String>? = null

    @SerializedName("name")
    var name: String? = null

    @SerializedName("timestamp")
    var timestamp: Long? = -1

    /**
     * Defaults to -1; Account.countUnsolvedLeaks treats a leak as unsolved only when this is 0.
     */
    @SerializedName("solved")
    var solved: Int? = -1

    /**
     * email and name go through TextUtils.equals, which counts two nulls as equal; info takes no
     * part in the comparison.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Leak) {
            return TextUtils.equals(email, other.email) &&
                    TextUtils.equals(name, other.name) &&
                    timestamp == other.timestamp &&
                    solved == other.solved
        }

        return false
    }
}
