/*
 * Keeps a Context in a private property; its companion object declares no members.
 */
package contextholder

import android.content.Context

/**
 * Holds a [Context].
 */
internal class ContextHolder (private val context: Context) {
    companion object {

    }
}
