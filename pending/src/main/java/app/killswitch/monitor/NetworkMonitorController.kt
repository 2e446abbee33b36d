package app.killswitch.monitor

import app.killswitch.control.KillSwitchManager
import app.killswitch.control.MonitorService
import app.killswitch.network.NetworkEvent
import app.killswitch.state.KillSwitchState
import app.logging.AppLog
import kotlinx.coroutines.flow.catch
import service.state.ServiceActionSource
import service.state.StatusFlowProvider
import service.state.StatusStore

/**
 * Bridges network events to the Kill-Switch service and mirrors progress into the state store; the
 * attached service is optional and every use of it is null-safe.
 */
class NetworkMonitorController(
      private val connectivityGateway: StatusFlowProvider,
      private val killSwitchGateway: ServiceActionSource,
      private val killSwitchStateGateway: StatusStore,
   ) : KillSwitchManager {
      private var service: MonitorService? = null

      override suspend fun onStopService() {
         // State is set to Starting before stopping, so observers see a transition while the stop
         // flow runs.
         killSwitchStateGateway.setStatus(KillSwitchState.Starting)

         killSwitchGateway
            .stopFlow()
            .catch { error ->
               AppLog.e(error, "An error occurred stopping the Kill-Switch service")
            }
            .collect(ServiceStoppedCollector)
      }

      override suspend fun onStartService() {
         service?.prepare()

         connectivityGateway.getStateFlow()
            .catch { e ->
               AppLog.e(e, "An error occurred processing a network event in the monitor")

               // A failing event stream stops the attached service, since no further events will
               // drive it.
               service?.stop()
            }
            .collect { event ->
               AppLog.d("Network event from monitor: $event")

               // Connected and Reconnected both restart the flow; errors there are logged as
               // missing user authorization rather than ended collection.
               if (event == NetworkEvent.Connected || event == NetworkEvent.Reconnected) {
                  killSwitchStateGateway.setStatus(KillSwitchState.Starting)

                  killSwitchGateway.startFlow()
                     .catch { permissionError ->
                        AppLog.w(
                           permissionError,
                           "Kill-Switch VPN has not been authorized by the user",
                        )
                     }
                     .collect(ServiceStartedCollector)
               } else if (event == NetworkEvent.Disconnected) {
                  // Stopped is published only after the service has finished stopping.
                  service?.awaitStop()

                  killSwitchStateGateway.setStatus(KillSwitchState.Stopped)
               } else if (event == NetworkEvent.Lost) {
                  // Lost maps to Idle, not Stopped, and skips waiting on the service.
                  killSwitchStateGateway.setStatus(KillSwitchState.Idle)
               }
            }
      }

      override fun detachService() {
         service = null
      }

      override fun attachService(service: MonitorService) {
         this.service = service
      }
   }
