package vpn

import config.ConfigLines

/**
 * OpenVPN config text built line by line: keyed lines replace their key ([addLine]), blocks such as inline
 * certificates are appended as they are ([append]). Empty, it is the connection's default attachment.
 */
open class AppLockSettings : ConfigLines() {

    fun append(text: String) {
        lines.add(text)
    }

    override fun toText(): String = lines.joinToString("") { if (it.endsWith("\n")) it else it + "\n" }
}

/** The name the OpenVPN connection builds its config with. */
typealias ConfigBuilder = AppLockSettings
