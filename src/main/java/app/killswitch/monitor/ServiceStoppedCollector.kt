/*
 * Collects the stop flow and logs one info message per emission, since every Unit value matches
 * the first branch.
 */
package app.killswitch.monitor

import app.logging.AppLog
import kotlinx.coroutines.flow.FlowCollector

internal object ServiceStoppedCollector : FlowCollector<Unit> {
   override suspend fun emit(value: Unit) {
      when (value) {
         Unit -> {
            AppLog.i("Kill-Switch service stopped")
         }

         else -> Unit
      }
   }
}
