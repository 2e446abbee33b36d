package app.util5

import vpn.AppLockSettings

/**
 * Wraps [content] between `<key>` and `</key>` lines.
 */
fun AppLockSettings.writeTagged(key: String, content: String) {
    // Content is written as is, so it must not contain the closing tag line.
    append("<$key>\n$content\n</$key>\n")
}
