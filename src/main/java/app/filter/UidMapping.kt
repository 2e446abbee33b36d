package app.filter

/**
 * Names of the fixed Android system uids (android_filesystem_config.h), for traffic of a uid that no
 * installed package owns. [find] answers uid -1 when the uid is not one of them.
 */
object UidMapping {

    data class UidInfo(val uid: Int, val name: String)

    private val systemUids = mapOf(
        0 to "root",
        1000 to "system",
        1001 to "radio",
        1002 to "bluetooth",
        1003 to "graphics",
        1004 to "input",
        1005 to "audio",
        1006 to "camera",
        1007 to "log",
        1010 to "wifi",
        1013 to "media",
        1014 to "dhcp",
        1016 to "vpn",
        1017 to "keystore",
        1019 to "drm",
        1020 to "mdnsr",
        1021 to "gps",
        1027 to "nfc",
        1041 to "audioserver",
        1051 to "dns",
        1052 to "dns_tether",
        1068 to "secure_element",
        1073 to "networkstack",
        2000 to "shell",
        9999 to "nobody"
    )

    fun find(uid: Int): UidInfo {
        val name = systemUids[uid] ?: return UidInfo(-1, "")
        return UidInfo(uid, name)
    }
}
