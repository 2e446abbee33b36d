/*
 * Flow collector that logs one info message for each value the start flow emits.
 */
package app.killswitch.monitor

import app.logging.AppLog
import kotlinx.coroutines.flow.FlowCollector

internal object ServiceStartedCollector : FlowCollector<Unit> {
   override suspend fun emit(value: Unit) {
      AppLog.i("Kill-Switch service started")
   }
}
