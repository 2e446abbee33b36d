/*
 * Runs an Android service that hosts the Evrovio background Flutter engine and its plugin, driven
 * by the action string of each start intent. onStartCommand dispatches on the action: both the app
 * start path and the boot start path build Koin dependencies through initDependencies. initService
 * then either attaches the cached Flutter engine or sets up an engine-less offline mode, goes
 * foreground when the intent and the notification settings allow it, and registers push if it is
 * not yet registered. The initialized and initializing flags guard against repeated setup, and
 * startedAsForeground keeps startForeground and stopForeground paired. onDestroy detaches the
 * plugin lifecycle, unregisters push, stops Koin and clears all three flags.
 */
package com.lantavia.evrovio.background_service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import di.DiModules
import app.evrovio.ActivityHolder
import app.evrovio.ServiceSettingsStore
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.notifications.NotificationHandler
import app.notifications.PushNotificationHandler
import org.koin.android.ext.koin.androidContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import app.platform.Logger
import app.platform.PluginTag
import app.platform.ScopeHolder
import evrovio.plugin.PluginLifecycle
import push.PushReceiver
import backgroundservice.startmanager.BootHandler

/**
 * Every dependency field stays null until initDependencies runs, and each use goes through ?., so
 * a stop, detach or activity-result action that arrives before setup simply skips those calls.
 */
internal class EvrovioSdkBackgroundService : Service(), KoinComponent {

    private var serviceSettings: ScopeHolder? = null
    private var engineManager: PluginLifecycle? = null
    private var bootHandler: BootHandler? = null
    private var telemetryTracker: ServiceSettingsStore? = null
    private var notificationController: NotificationHandler? = null
    private var pushConfigProvider: PushNotificationHandler? = null
    private var pushRegistrar: PushReceiver? = null

    /**
     * Set only by acquireCachedFlutterEngine, and cleared on engine destruction, on offline init
     * and on stop. When this is null on an already initialized app start, the service resumes the
     * engine.
     */
    private var flutterEngine: FlutterEngine? = null

    /**
     * initialized becomes true only near the end of initService and is reset only in onDestroy.
     * initializing marks a setup in progress, so overlapping start intents skip setup.
     */
    private var initialized: Boolean = false
    private var initializing: Boolean = false
    /**
     * Records that startForeground was called, so stopForeground runs only after it, and a repeat
     * start updates the notification instead of promoting the service again.
     */
    private var startedAsForeground = false

    /**
     * Reached from the detach action and from stopService. STOP_FOREGROUND_REMOVE also removes the
     * ongoing notification.
     */
    private fun detachFromForeground() {
        // stop foreground only if it is started as foreground
        if (startedAsForeground) {
            Logger.verbose(PluginTag.tag, "detachFromForeground - detaching service from foreground mode")
            stopForeground(STOP_FOREGROUND_REMOVE)
            startedAsForeground = false
            Logger.verbose(PluginTag.tag, "detachFromForeground - detaching service from foreground mode - DONE")
        } else {
            Logger.verbose(PluginTag.tag, "detachFromForeground - skip - service was not in foreground mode")
        }
    }

    /**
     * Reads the engine stored in FlutterEngineCache under the fixed id. Throwing instead of
     * keeping null lets the app start path's catch block stop the service.
     */
    private fun acquireCachedFlutterEngine() {
        flutterEngine = FlutterEngineCache.getInstance().get("evrovio_background_isolate_flutter_engine")
        if (flutterEngine == null) {
            throw IllegalStateException("Failed to get cached FlutterEngine by ID: evrovio_background_isolate_flutter_engine")
        }
    }

    /**
     * Koin must not already be running when this is called, because startKoin rejects a second
     * start of the global context. The stopKoin call in onDestroy is what allows a later start.
     */
    private fun initKoin(context: Context) {
        Logger.info("${PluginTag.tag} initKoin", "initKoin")

        val modules = listOf(
            DiModules.coreModule(),
            DiModules.initialModule(),
            DiModules.serviceModule(),
            DiModules.networkModule(),
            DiModules.pluginModule(),
            DiModules.commandsModule(),
            DiModules.appModule(),
        )

        startKoin {
            androidContext(context)
            modules(modules)
        }

        Logger.info("${PluginTag.tag} initKoin", "Init Koin Successful")
    }

    /**
     * Each get() resolves by the declared type of the field it is assigned to, so every one of the
     * seven types needs a definition in the modules. A missing definition throws, and the caller
     * then stops the service.
     */
    private fun initDependencies() {
        initKoin(applicationContext)

        serviceSettings = get()
        engineManager = get()
        bootHandler = get()
        telemetryTracker = get()
        notificationController = get()
        pushConfigProvider = get()
        pushRegistrar = get()
    }

    /**
     * With isStartedByApp true the plugin is attached to the cached engine; with false (the boot
     * path) the service runs with no engine. On SDK 30 or lower, a boot start without the
     * foreground extra stops the service and returns before initialized is set.
     */
    private fun initService(intent: Intent, isStartedByApp: Boolean) {
        Logger.verbose(PluginTag.tag, "initService - Initialize Evrovio SDK service - isStartedByApp: $isStartedByApp")

        if (isStartedByApp) {
            acquireCachedFlutterEngine()
        } else {
            val shouldStartAsForeground = intent.getBooleanExtra("shouldStartAsForegroundService", false)
            if (Build.VERSION.SDK_INT <= 30 && !shouldStartAsForeground) {
                Logger.warning(PluginTag.tag, "tryStartAsForegroundService - Stop service - to avoid trying to start non foreground service from background")
                stopService()
                return
            }
        }

        engineManager?.onDetachedFromActivity()

        if (isStartedByApp) {
            val engine = flutterEngine ?: throw IllegalStateException("Could not create epass sdk service, flutterEngine is NULL")
            engineManager?.onAttachedToService(applicationContext, engine)
            // When the engine is destroyed, the listener detaches the plugin and drops both the
            // engine and the current activity, so a later app start finds flutterEngine null and
            // resumes.
            engine.addEngineLifecycleListener(FelListener {
                Logger.verbose(PluginTag.tag, "FlutterEngine has shutdown")
                engineManager?.onDetachedFromService()
                ActivityHolder.currentActivity = null
                flutterEngine = null
            })
        } else {
            Logger.verbose(PluginTag.tag, "Service not started by App Start - Init Service Controller for Offline Mode")
            ActivityHolder.currentActivity = null
            flutterEngine = null
            engineManager?.onDetachedFromService()
        }

        // Runs in both modes, but the service only goes foreground when the intent's
        // shouldStartAsForegroundService extra is true.
        startForegroundOrUpdateNotification(intent)

        // Set before push registration, so an exception during registration still leaves the
        // service marked initialized.
        this.initialized = true

        // Registration happens only when the registrar is not yet registered and the provider
        // returns a config for this intent. A null config skips it.
        pushRegistrar?.takeIf { !it.isRegistered }?.let { registrar ->
            val config = pushConfigProvider?.getReceiverConfig(intent)
            config?.let {
                registrar.register(applicationContext, it, pushConfigProvider)
            }
        }

        Logger.verbose(PluginTag.tag, "initService - Initialize Evrovio SDK service - DONE")
    }

    /**
     * Reattaches the plugin to the cached engine for a service that is already initialized, for
     * example after the destroy listener cleared flutterEngine. Each call adds a new lifecycle
     * listener.
     */
    private fun resumeForegroundEngine() {
        Logger.verbose(PluginTag.tag, "resumeForegroundFlutterEngineCommunication")

        acquireCachedFlutterEngine()

        val engine = flutterEngine ?: throw IllegalStateException("Could not resume epass sdk service, flutterEngine is NULL")
        engineManager?.onAttachedToService(applicationContext, engine)
        engine.addEngineLifecycleListener(FelListener {
            Logger.verbose(PluginTag.tag, "FlutterEngine has shutdown after resume")
            engineManager?.onDetachedFromService()
            ActivityHolder.currentActivity = null
            flutterEngine = null
        })

        Logger.verbose(PluginTag.tag, "resumeForegroundFlutterEngineCommunication - DONE")
    }

    /**
     * The service leaves foreground before stopSelf so the notification is removed. The flags are
     * not reset here; only onDestroy resets them.
     */
    private fun stopService() {
        Logger.verbose(PluginTag.tag, "onStartCommand - stopService")

        detachFromForeground() // stop foreground if it is started as foreground
        stopSelf() // stop background service

        flutterEngine = null

        Logger.verbose(PluginTag.tag, "onStartCommand - stopService - DONE")
    }

    /**
     * All four conditions must hold: the extra is true, notifications are enabled, and both the
     * notification and its settings were built. Otherwise nothing changes. The first call promotes
     * the service with settings.id, and later calls repost the notification under that same id.
     */
    private fun startForegroundOrUpdateNotification(intent: Intent) {
        Logger.verbose(PluginTag.tag, "tryStartAsForegroundServiceOrUpdatePermanentNotification ")

        val shouldStartAsForeground = intent.getBooleanExtra("shouldStartAsForegroundService", false)
        notificationController?.loadSettings(intent)
        val notificationSettings = notificationController?.getSettings()
        val notification = notificationController?.buildNotification(applicationContext)
        val notificationsEnabled = notificationController?.areNotificationsEnabled() ?: false

        if (shouldStartAsForeground && notificationsEnabled && notification != null && notificationSettings != null) {
            if (!startedAsForeground) {
                Logger.info(PluginTag.tag, "tryStartAsForegroundService - Starting as foreground service")
                startForeground(notificationSettings.id, notification)
                startedAsForeground = true
                Logger.info(PluginTag.tag, "tryStartAsForegroundService - DONE - for activity: ${ActivityHolder.currentActivity}")
            } else {
                Logger.info(PluginTag.tag, "Foreground service already started - updating Permanent Notification")
                notificationController?.showNotification(applicationContext, notification, notificationSettings.id)
            }
        }
    }

    /**
     * Returning null means the service can only be started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        Logger.verbose(PluginTag.tag, "onDestroy - service")

        // These three calls always run in this order, whatever the current attach state, and leave
        // the plugin detached from both the service and the activity.
        engineManager?.onReattachedToActivity()
        engineManager?.onDetachedFromService()
        engineManager?.onDetachedFromActivity()

        pushRegistrar?.unregister(applicationContext)

        // stopKoin clears the global container so a later initDependencies can call startKoin
        // again. The fields keep their old references until they are reassigned.
        stopKoin()
        Logger.verbose(PluginTag.tag, "onDestroy - service Koin is stopped.")

        // Resetting the flags lets a later start intent run the full initialization again.
        initialized = false
        initializing = false
        startedAsForeground = false

        super.onDestroy()

        Logger.verbose(PluginTag.tag, "onDestroy - service - DONE")
    }

    /**
     * START_NOT_STICKY is returned on every branch, so Android does not recreate the service after
     * killing it; a new start intent, such as the boot action, is needed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        Logger.verbose(PluginTag.tag, "onStartCommand - for action: $action")

        when {
            intent == null || action.isNullOrEmpty() -> {
                Logger.verbose(PluginTag.tag, "onStartCommand - With invalid action")
            }

            action == "ACTION_DETACH_EVROVIO_SERVICE_FROM_FOREGROUND" -> {
                detachFromForeground()
            }

            action == "ACTION_START_EVROVIO_SERVICE_ON_BOOT_COMPLETED" -> {
                // Skipped when already initialized or while a setup is running, so repeated boot
                // starts do not start Koin twice.
                if (!initialized && !initializing) {
                    initializing = true
                    Logger.verbose(PluginTag.tag, "onStartCommand - Service init from boot PROGRESS - START")
                    try {
                        initDependencies()
                        val initialServiceIntent = bootHandler?.getBootIntent()
                        // The boot is marked handled before the null check, so this also happens
                        // when the service then stops.
                        bootHandler?.markBootHandled()
                        if (initialServiceIntent != null) {
                            // The boot path finishes asynchronously: initialized is set later
                            // inside initService, and initializing stays set until the coroutine
                            // finishes, so a second boot start arriving meanwhile is ignored.
                            serviceSettings?.launch(Dispatchers.IO) {
                                // The finally block clears initializing whether or not one of the
                                // three steps throws.
                                try {
                                    bootHandler?.waitForBootPrepared()
                                    initService(initialServiceIntent, false)
                                    bootHandler?.awaitBootReady()
                                } finally {
                                    initializing = false
                                }
                            }
                        } else {
                            Logger.warning(PluginTag.tag, "onStartCommand - Unknown Last Service Start Intent Params - STOP SERVICE")
                            stopService()
                            initializing = false
                        }
                        Logger.verbose(PluginTag.tag, "onStartCommand - Service init from boot PROGRESS - END")
                    } catch (ex: Exception) {
                        initializing = false
                        Logger.debug(PluginTag.tag, "onStartCommand - STOP SERVICE - Failed to init background service for boot action: $action, error: $ex")
                        stopService()
                    }
                }
            }

            action == "ACTION_START_EVROVIO_SERVICE" -> {
                if (!initialized) {
                    if (!initializing) {
                        initializing = true
                        Logger.verbose(PluginTag.tag, "onStartCommand - Service init from app PROGRESS - START")
                        try {
                            initDependencies()
                            // The activity class and the intent extras are stored before
                            // initService, and they are stored again on every later app start in
                            // the else branch.
                            telemetryTracker?.setServiceActivityClassName(ActivityHolder.activityClass)
                            telemetryTracker?.storeServiceIntentExtras(intent)

                            initService(intent, true)
                            initializing = false
                            Logger.verbose(PluginTag.tag, "onStartCommand - Service init from app PROGRESS - END")
                        } catch (ex: Exception) {
                            initializing = false
                            Logger.debug(PluginTag.tag, "onStartCommand - STOP SERVICE - Failed to init background service for app action: $action, error: $ex")
                            stopService()
                        }
                    }
                } else {
                    // For an already initialized service, Koin is not started again; only the
                    // stored data, the engine attachment and the foreground state are refreshed.
                    telemetryTracker?.setServiceActivityClassName(ActivityHolder.activityClass)
                    telemetryTracker?.storeServiceIntentExtras(intent)

                    // Resumes when flutterEngine is null, or when it exists but its Dart executor
                    // is not running; a running engine is left alone. For example, after the
                    // destroy listener cleared flutterEngine, the elvis branch calls
                    // resumeForegroundEngine.
                    flutterEngine?.let { engine ->
                        val controller = engine.dartExecutor
                        if (controller != null && !controller.isExecutingDart) {
                            resumeForegroundEngine()
                        }
                    } ?: resumeForegroundEngine()

                    Logger.verbose(PluginTag.tag, "onStartCommand - isStartedAsForegroundService $startedAsForeground")
                    startForegroundOrUpdateNotification(intent)
                }
            }

            action == "ACTION_STOP_EVROVIO_SERVICE" -> {
                stopService()
            }

            action == "ACTION_ACTIVITY_RESULT_EVROVIO_SERVICE" -> {
                // Missing codes default to -1. The full extras bundle, including both codes, is
                // passed on as the result data.
                val requestCode = intent.getIntExtra("requestCode", -1)
                val resultCode = intent.getIntExtra("resultCode", -1)
                val redirectedData = intent.extras
                engineManager?.onActivityResult(requestCode, resultCode, redirectedData)
            }

            else -> {
                Logger.verbose(PluginTag.tag, "onStartCommand - Unknown action: $action")
            }
        }

        return START_NOT_STICKY
    }

    /**
     * Adapts a lambda to EngineLifecycleListener: only onEngineWillDestroy runs the callback, and
     * an engine restart is ignored.
     */
    private class FelListener(private val callback: () -> Unit) : FlutterEngine.EngineLifecycleListener {
        override fun onEngineWillDestroy() {
            Logger.verbose("FELListener", "onEngineWillDestroy")
            callback()
        }

        override fun onPreEngineRestart() {
            // Ignored
        }
    }
}
