package di

import antimalware.AntimalwareDataFlowManager
import antimalware.ScanResultJsonAdapter
import antimalware2.AccountPrivacyClient
import antimalware2.AntimalwareManager
import antimalware2.AntitheftManager
import antimalware2.AppLockFacade
import antimalware2.BelbeDexApi
import antimalware2.EvroVioManager
import antimalware2.FentaRelManager
import antimalware2.KarmaManager
import antimalware2.LoginManager
import app.bridge.ActivityCallHandler
import antimalware2.ServiceClient
import app.bridge.ActivityCallHandler2
import app.bridge.AntiTheftHandler
import app.bridge.AppLockChannelHandler
import app.bridge.CallHandler2
import app.bridge.AntimalwareCallHandler
import app.bridge.ConnectApiCallHandler
import antimalware2.ZenlaVexApi
import app.bridge.ActivityCommandHandler
import app.bridge.BelbeDexCallHandler
import app.bridge.CallDispatcher
import app.bridge.CallHandler3
import app.bridge.FentaRelCommandHandler
import app.bridge.KarmaCallHandler
import app.circuitbreaker.JsonObjectAdapter
import app.bridge.LoginCallHandler
import app.bridge.MethodCallHandler
import app.bridge.ScopedCallHandler
import antimalware2.PelriDorClient
import antimalware2.ProfileController
import app.bridge.AccountPrivacyHandler
import app.bridge.ActivityCallHandler3
import app.bridge.CallHandler
import app.bridge.CommandHandler
import app.bridge.ParentalControlHandler
import app.bridge.PlatformJsonAdapter
import app.bridge.PelriDorCommandHandler
import app.bridge.ScopedCallHandler2
import app.bridge.ServiceModule
import app.bridge.ThrowingCallHandler
import app.bridge.ZenlaVexCallHandler
import app.bridge.IoActivityCallHandler
import app.bridge.VpnMethodHandler
import antimalware2.VpnController
import handler.vpn.VpnEventHandler
import app.dataflow.MainDataFlowManager
import app.evrovio.MainOfflineJsonFilesManager
import app.evrovio.ServiceSettingsStore
import app.fenbelor.ZenlaVexEventHandler
import app.inapp.InAppNotificationsManager
import app.notifications.NotificationHandler
import app.notifications.OverlayDialogFactory
import app.notifications.PushNotificationHandler
import app.notifications2.ParentalControlNotificationManager
import app.platform.EncryptedPrefs
import app.storage.JsonFilesManager
import app.platform.ScopeHolder
import app.settings.FeatureSettingsRepository
import app.tormedor.ZenlaVexDataFlowManager
import app.vpn.dataflow.OPNotificationStatusJsonAdapter
import app.vpn.dataflow.VpnDataFlowManager
import app.zenlavex.ZenlaVexOfflineJsonFilesManager
import backgroundservice.startmanager.BackgroundServiceOfflineStartManagerImpl
import backgroundservice.startmanager.BootHandler
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import eventhandler.AntiTheftEventHandler
import eventhandler.AccountPrivacyEventHandler
import eventhandler.EventHandler
import eventhandler.EventHandlersController
import eventhandler.FentaRelEventHandler
import eventhandler.PushNotificationEventHandler
import evrovio.plugin.EvrovioPlugin
import evrovio.plugin.EvrovioSdkFacade
import evrovio.plugin.ForegroundAndBackgroundDataFlowManager
import evrovio.plugin.PluginLifecycle
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module
import push.PushReceiver
import sdk.SdkDependencies
import sdk.dependency.DefaultSdkDependencyChecker
import sdk.dependency.SdkDependencyChecker
import vpn.offline.VpnOfflineJsonFilesManager

/**
 * The Koin modules the background service starts with. Each type the service and the plugin
 * inject is bound to the project class that implements it; the optional SDK handlers are bound
 * with their features.
 */
object DiModules {

    /**
     * Shared pieces: the service's coroutine scope, JSON and the encrypted settings store.
     */
    fun coreModule(): Module = module {
        single { ScopeHolder() }
        single<Moshi> {
            Moshi.Builder()
                .add(EventsJsonAdapterFactory)
                // ppa (analytics): Gson's JsonObject in CircuitBreakerEvent.errors (onCircuitBreakerEvent)
                .add(JsonObjectAdapter)
                // am: the scan results of AntimalwareResponse.Finished (a sealed class) on the scan callbacks stream
                .add(ScanResultJsonAdapter)
                // vpn: the status of OPNotificationUpdateEvent (a sealed class) on the VPN and main event channels
                .add(OPNotificationStatusJsonAdapter)
                // applock, antitheft: PhotoDetails.fileObject (a File), addTrustedWifi's WifiInfo and Location
                .add(PlatformJsonAdapter)
                .add(KotlinJsonAdapterFactory())
                .build()
        }
        single { EncryptedPrefs(androidContext()) }
        single { ServiceSettingsStore(get()) }
    }

    /**
     * What the plugin needs before its first call: which SDKs are present, and the plugin itself.
     */
    fun initialModule(): Module = module {
        single<SdkDependencyChecker> { DefaultSdkDependencyChecker(SdkDependencies) }
        single<PluginLifecycle> { EvrovioPlugin() }
    }

    /**
     * The service's own helpers: notifications, push, feature settings and the offline start.
     */
    fun serviceModule(): Module = module {
        single { NotificationHandler(androidContext(), get(), get()) }
        single { PushNotificationHandler(get(), get(), get()) }
        single { PushReceiver() }
        single { FeatureSettingsRepository(get(), get()) }
        single<BootHandler> { BackgroundServiceOfflineStartManagerImpl(get(), get(), get(), get()) }
    }

    /**
     * Facades of the SDK (and through it the clouds) used by the mandatory handlers.
     */
    fun networkModule(): Module = module {
        single { EvroVioManager() }
        single { LoginManager }
        single { KarmaManager() }
        single { AntimalwareManager() }
        single { AppLockFacade() }
        single { AntitheftManager() }
        single { ServiceClient() }
        single { FentaRelManager() }
        single { ZenlaVexApi() }
        single { BelbeDexApi() }
        single { AccountPrivacyClient.instance }
        single { ProfileController() }
        single { PelriDorClient() }
        single { VpnController() }
    }

    /**
     * Event delivery to the app: the offline stores, the per-feature data flow managers and the
     * facade over them.
     */
    fun pluginModule(): Module = module {
        single { MainOfflineJsonFilesManager(androidContext()) }
        single { ZenlaVexOfflineJsonFilesManager(androidContext()) }
        single<JsonFilesManager> { VpnOfflineJsonFilesManager(androidContext()) }
        single { MainDataFlowManager(get(), get(), get(), get()) }
        single { ZenlaVexDataFlowManager(get(), get(), get(), get()) }
        single { VpnDataFlowManager(get(), get(), get(), get()) }
        single { AntimalwareDataFlowManager(get(), get(), get()) }
        single<EvrovioSdkFacade> { ForegroundAndBackgroundDataFlowManager(get(), get(), get(), get(), get()) }
    }

    /**
     * The four mandatory handlers of the "evrovio" channel.
     */
    fun commandsModule(): Module = module {
        single<ActivityCallHandler2> {
            ServiceModule(get(), androidContext(), get(), get(), get(), get(), get())
        }
        single<ThrowingCallHandler> { LoginCallHandler(get()) }
        single<ScopedCallHandler2> { AntimalwareCallHandler(get(), get(), get()) }
        single<MethodCallHandler> { KarmaCallHandler(get(), androidContext(), get()) }
        single<CallHandler2> { AppLockChannelHandler(get(), get()) }
        single<ActivityCallHandler> { AntiTheftHandler(get(), get(), get()) }
        // SCAN slot: the plugin injects its ScopedCallHandler for the cloud requests
        single<ScopedCallHandler> { ConnectApiCallHandler(get()) }
        single<ActivityCommandHandler> { FentaRelCommandHandler(get(), get(), get()) }
        single<CallHandler3> { ZenlaVexCallHandler(get(), get(), get()) }
        single<CallDispatcher> { BelbeDexCallHandler(get(), get()) }
        single<CommandHandler> { AccountPrivacyHandler(get(), get(), get()) }
        single<ActivityCallHandler3> { ParentalControlHandler(get(), get(), get()) }
        single<CallHandler> { PelriDorCommandHandler(get(), get()) }
        single<IoActivityCallHandler> { VpnMethodHandler(get(), get(), get()) }
    }

    /**
     * The event handlers, each seeing every event through the controller. Each feature's own
     * handler joins this list with its feature.
     */
    fun appModule(): Module = module {
        single { OverlayDialogFactory(androidContext()) }
        single { InAppNotificationsManager() }
        single { ParentalControlNotificationManager(androidContext(), get(), get(), get(), get()) }
        single { PushNotificationEventHandler(get(), get()) }
        single { AntiTheftEventHandler(androidContext(), get(), get(), get(), get()) }
        single { FentaRelEventHandler(androidContext(), get(), get(), get(), get()) }
        single { ZenlaVexEventHandler(androidContext(), get(), get(), get(), get(), get()) }
        single { AccountPrivacyEventHandler(androidContext(), get(), get(), get(), get()) }
        single { VpnEventHandler(androidContext(), get(), get(), get(), get(), get(), get()) }
        single {
            EventHandlersController(
                listOf<EventHandler>(
                    get<PushNotificationEventHandler>(),
                    get<AntiTheftEventHandler>(),
                    get<FentaRelEventHandler>(),
                    get<ZenlaVexEventHandler>(),
                    get<AccountPrivacyEventHandler>(),
                    get<VpnEventHandler>(),
                ),
                get()
            )
        }
    }
}
