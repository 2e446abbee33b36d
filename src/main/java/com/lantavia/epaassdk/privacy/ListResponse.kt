/*
 * Gson-mapped, Serializable result of CMD_LIST: the inventory of accounts plus inventoryLimit and
 * scanLimit, both defaulting to 0.
 */
package com.lantavia.epaassdk.privacy

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ListResponse: Serializable {

    @SerializedName("inventory")
    var inventory: List<Account>? = null

    @SerializedName("inventoryLimit")
    var inventoryLimit = 0

    @SerializedName("scanLimit")
    var scanLimit = 0
}
