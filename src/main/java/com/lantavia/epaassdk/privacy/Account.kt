/*
 * Gson-mapped, Serializable account record holding an email, its confirmation flag and its leaks.
 */
package com.lantavia.epaassdk.privacy

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class Account: Serializable {

    @SerializedName("email")
    var email: String? = null

    @SerializedName("confirmed")
    var confirmed = false

    @SerializedName("leaks")
    var leaks: List<Leak>? = null

    @SerializedName("isAccountAdded")
    var isAccountAdded: Boolean? = null

    /**
     * Only leaks whose solved is exactly 0 are counted, so solved values [0, 1, -1, 0] give 2;
     * null entries and a null list count nothing.
     */
    fun countUnsolvedLeaks(): Int {
        var count = 0

        leaks?.forEach {
            if (it?.solved == 0) {
                count++
            }
        }

        return count
    }

    /**
     * Leaks are ignored here, and an account with a null email equals nothing, not even itself.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Account) {
            if (email != null) {
                return email == other.email && confirmed == other.confirmed && isAccountAdded == other.isAccountAdded
            }
        }

        return false
    }
}
