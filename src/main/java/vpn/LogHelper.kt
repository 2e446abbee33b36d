package vpn

import logging.AppLogger

/**
 * Sets the tag used by [AppLogger].
 */
fun setTag(tag: String){
    // Global and not scoped, so the last caller wins for every later log line.
    AppLogger.tag = tag
}
