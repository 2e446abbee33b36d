/*
 * Ties network status to the kill-switch. Starting collects network events, stores a kill-switch
 * state for each and runs the VPN start flow on connect. Stopping stores the disabled state and
 * runs the stop flow. An attached monitor service gets foreground, notification and stop calls,
 * which are skipped while none is attached.
 */
package app.killswitch.monitor

import app.killswitch.control.KillSwitchManager
import app.killswitch.control.MonitorService
import model.NetworkStatus as NetworkEvent
import app.killswitch.model.KillSwitchStatus as KillSwitchState
import app.logging.AppLog
import kotlinx.coroutines.flow.catch
import service.state.ServiceActionSource
import service.state.StatusFlowProvider
import service.state.StatusStore

class NetworkMonitorController(
      private val connectivityGateway: StatusFlowProvider,
      private val killSwitchGateway: ServiceActionSource,
      private val killSwitchStateGateway: StatusStore,
   ) : KillSwitchManager {
      /**
       * Null until attachService and after detachService, so every use goes through a safe call.
       */
      private var service: MonitorService? = null

      override suspend fun onStopService() {
         // The stopped state is published before the stop flow runs (a monitor that stops sees no
         // further network event that could set it).
         killSwitchStateGateway.setStatus(KillSwitchState.Disabled)

         // Errors from the stop flow are logged and end that flow instead of reaching the caller.
         killSwitchGateway
            .stopFlow()
            .catch { error ->
               AppLog.e(error, "An error occurred stopping the Kill-Switch service")
            }
            .collect(ServiceStoppedCollector)
      }

      override suspend fun onStartService() {
         service?.observeForeground()

         // Suspends while the network flow runs; an upstream error stops the service and ends
         // collection.
         connectivityGateway.getStateFlow()
            .catch { e ->
               AppLog.e(e, "An error occurred processing a network event in the monitor")

               service?.stop()
            }
            .collect { event ->
               AppLog.d("Network event from monitor: $event")

               // Events are handled one at a time, so the next network event waits until this
               // start flow completes; a refused authorization is only logged.
               if (event == NetworkEvent.Connected || event == NetworkEvent.Available) {
                  killSwitchStateGateway.setStatus(KillSwitchState.Enabled)

                  killSwitchGateway.startFlow()
                     .catch { permissionError ->
                        AppLog.w(
                           permissionError,
                           "Kill-Switch VPN has not been authorized by the user",
                        )
                     }
                     .collect(ServiceStartedCollector)
               } else if (event == NetworkEvent.Disconnected) {
                  service?.observeNotifications()

                  killSwitchStateGateway.setStatus(KillSwitchState.Disabled)
               } else if (event == NetworkEvent.RouteMissing) {
                  // Events matching none of these branches leave the stored state unchanged.
                  killSwitchStateGateway.setStatus(KillSwitchState.Unavailable)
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
