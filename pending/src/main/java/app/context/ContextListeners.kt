/*
 * Holds the latest Context and a concurrent listener set; setContext notifies every listener, and
 * addListener notifies a newcomer at once if a context is held.
 */
package app.context

import android.content.Context
import java.util.concurrent.CopyOnWriteArraySet

class ContextListeners {
    @Volatile
    private var context: Context? = null

    private val listeners = CopyOnWriteArraySet<ContextListener>()

    fun addListener(listener: ContextListener) {
        context?.let { listener.onContextSet(it) }
        listeners.add(listener)
    }

    fun clearContext() {
        context = null
    }

    fun setContext(context: Context) {
        this.context = context
        listeners.forEach { it.onContextSet(context) }
    }
}
