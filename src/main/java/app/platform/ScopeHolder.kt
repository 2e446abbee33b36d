/*
 * A CoroutineScope on Dispatchers.Default under a SupervisorJob, so one failing child leaves its
 * siblings running; cancel stops them all.
 */
package app.platform

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class ScopeHolder: CoroutineScope {
    private val scope = SupervisorJob()
    fun cancel() {
        scope.cancel()
    }
    override val coroutineContext = Dispatchers.Default + scope
}
