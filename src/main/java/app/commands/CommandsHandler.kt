/*
 * Routes antimalware commands from the SDK's command dispatcher to one shared scanner and reports
 * the outcome through each command's callback. When antimalware is enabled, it initializes
 * licensing and the scanner once. It then registers a context broadcast receiver for scanner
 * result actions and a local receiver for push intents, and subscribes to dispatched results so
 * they are sent on as malware events; disabling undoes the registrations and clears the
 * dispatcher. Status and setting commands answer at once with a Success response. Scan commands
 * instead give the scanner a ScanListener, kept in pendingCallbacks, which streams progress and
 * then one final result or error.
 */
package app.commands

import android.content.IntentFilter
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.command.CommandsManager
import app.config.AppIdHolder
import app.remotescan.MalwareEventReporter
import app.remotescan.ScanRemoteReceiver
import app.scan2.ScanCallback
import app.scan2.ScanResult2
import app.scan2.ScanResultDispatcher
import app.storage.LicenseManager
import app.storage.BdUtils as LogUtils
import com.lantavia.epaassdk.core.AntimalwareError
import com.lantavia.epaassdk.core.EvroVioError
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.core.EvroVioSettings
import com.lantavia.epaassdk.core.ServerError
import com.lantavia.epaassdk.scan.ANTIMALWARE
import com.lantavia.epaassdk.scan.AntimalwareResponse
import com.lantavia.epaassdk.scan.ProgressType
import com.lantavia.epaassdk.scan.ScanCommandsDispatcher
import com.lantavia.epaassdk.scan.ScanResult
import com.lantavia.epaassdk.scan.ScanResultStatus
import com.lantavia.scanner.ApkFileListener
import com.lantavia.scanner.Scanner

/**
 * CommandsHandler class receives antimalware commands received (remote or local),
 * evaluate them and calls the corresponding callback.
 */
object CommandsHandler {
    /**
     * Map for internal callbacks.
     */
    private val pendingCallbacks =
        mutableMapOf<(EvroVioResponse<AntimalwareResponse, AntimalwareError>) -> Unit, ScanCallback>()

    /**
     * receiver which listens to scan results
     */
    private val receiver by lazy { ScanResultReceiver() }

    /**
     * Receiver for push intents, attached through LocalBroadcastManager in registerRemoteReceiver;
     * it is built lazily on first use.
     */
    private val resultCache by lazy { ScanRemoteReceiver() }

    /**
     * The Scanner instance is fetched on the first getScanner call, not when this object is
     * created; initialize separately calls Scanner.initialize with the context.
     */
    private val scannerLazy =
        lazy { Scanner.getInstance() }

    /**
     * Set to true only by initialize, and only when a context exists; nothing here resets it, so
     * disabling and re-enabling does not run initialize again.
     */
    private var scanEnabled: Boolean = false
    /**
     * Both registration flags make register and unregister calls idempotent; they change only when
     * a context is available.
     */
    private var receiverRegistered = false
    private var remoteReceiverRegistered = false

    /**
     * Checks if scanning is enabled.
     *
     * @return `true` if scanning is enabled, `false` otherwise.
     */
    fun isAntimalwareEnabled(): Boolean {
        // Reads the persisted setting rather than scanEnabled, so it reports the requested state
        // even when initialization could not run.
        return EvroVioSettings.antimalwareState
    }

    /**
     * Enables or disables the antimalware.
     *
     * @param isEnabled `true` to enable the antimalware, `false` to disable it.
     */
    fun setAntimalwareEnabled(isEnabled: Boolean) {
        // The setting is stored before initialize runs, so the license status set in initialize
        // already sees the new value.
        EvroVioSettings.antimalwareState = isEnabled

        if (isEnabled) {
            if (!scanEnabled) {
                initialize()
            }

            // Both register calls return early if already registered, so repeated enables are
            // harmless for the receivers.
            registerScanReceiver()
            registerRemoteReceiver()
            // The same singleton listener object is added on every enable call.
            ScanResultDispatcher.addListener(ScanResultCallback)
        } else {
            unregisterScanReceiver()
            unregisterRemoteReceiver()
            // Clears the dispatcher as a whole rather than removing only ScanResultCallback.
            ScanResultDispatcher.clear()
        }
    }

    /**
     * Forwards each dispatched batch of results to MalwareEventReporter; a batch is dropped
     * without notice when no context is available.
     */
    private object ScanResultCallback : ScanResultDispatcher.ScanResultListener {
        override fun onScanResult(resultScan: ArrayList<ScanResult2>) {
            EvroVioProvider.getContext()?.let {
                MalwareEventReporter.sendMalwareEvent(resultScan, it)
            }
        }
    }

    fun getScanner(): Scanner {
        return scannerLazy.value
    }

    /**
     * Does nothing without a context, leaving scanEnabled false, so CommandsListener retries on
     * the next command; otherwise licensing is set up first and given the stored enabled flag,
     * then the scanner is initialized.
     */
    fun initialize() {
        val nimbusClientId = EvroVioProvider.getNimbusClientId()
        EvroVioProvider.getContext()?.let {
            LicenseManager.init(it, nimbusClientId, true, 0, null)
            LicenseManager.getInstance().setLicenseStatus(isAntimalwareEnabled())
            Scanner.initialize(it)
            scanEnabled = true

            // The app id is stored only if the provider has one; while it stays null,
            // CommandsListener calls initialize before every command.
            EvroVioProvider.getAppId()?.let { appId ->
                AppIdHolder.setAppId(appId)
            }
        }
    }

    /**
     * Each status getter reads one scanner flag, wraps it in Success, logs it and then invokes the
     * command's callback; this one answers with isRealtimeEnabled.
     */
    fun handleGetOnBootScanStatus(cmd: ANTIMALWARE.CMD_GET_ON_BOOT_SCAN_STATUS) {
        val response = EvroVioResponse.Success(
            data = getScanner().isRealtimeEnabled
        )
        cmd.log(response)
        cmd.callback(response)
    }

    fun handleSetOnBootScanStatus(cmd: ANTIMALWARE.CMD_SET_ON_BOOT_SCAN_STATUS) {
        // Setters answer Success(Unit) unconditionally; an exception thrown by the scanner
        // propagates to whoever dispatched the command.
        getScanner().setPrivacyScanEnabled(cmd.status)
        val response = EvroVioResponse.Success(
            data = Unit
        )
        cmd.log(response)
        cmd.callback(response)
    }

    fun handleSetOnUploadStatus(cmd: ANTIMALWARE.CMD_SET_ON_UPLOAD_STATUS) {
        getScanner().setRealtimeEnabled(cmd.status)
        val response = EvroVioResponse.Success(
            data = Unit
        )
        cmd.log(response)
        cmd.callback(response)
    }

    fun handleGetOnDownloadScanStatus(cmd: ANTIMALWARE.CMD_GET_ON_DOWNLOAD_SCAN_STATUS) {
        val response = EvroVioResponse.Success(
            data = getScanner().isWebScanEnabled
        )
        cmd.log(response)
        cmd.callback(response)
    }

    fun handleSetOnDownloadScanStatus(cmd: ANTIMALWARE.CMD_SET_ON_DOWNLOAD_SCAN_STATUS) {
        getScanner().setScanEnabled(cmd.status)
        val response = EvroVioResponse.Success(
            data = Unit
        )
        cmd.log(response)
        cmd.callback(response)
    }

    /**
     * Passing true makes an empty result report NoAPKsInPath instead of NotScanned.
     */
    fun handleScanPackageList(cmd: ANTIMALWARE.CMD_SCAN_PACKAGE_LIST) {
        getScanner().scanFiles(cmd.packages, createResultListener(cmd, true))
    }

    fun handleScanStorage(cmd: ANTIMALWARE.CMD_SCAN_STORAGE) {
        // No immediate response is sent; the listener created here, and stored in
        // pendingCallbacks, delivers everything.
        getScanner().stopScan(createResultListener(cmd))
    }

    fun handleScanAll(cmd: ANTIMALWARE.CMD_SCAN_ALL) {
        // The listener is attached with addListener, so responses arrive only when the scanner
        // calls it.
        getScanner().addListener(createResultListener(cmd))
    }

    fun handleStopScan(cmd: ANTIMALWARE.CMD_STOP_SCAN) {
        // Looks up the listener stored for this command's callback and detaches it from the
        // scanner; with no match nothing happens and no response is sent, and the map entry is not
        // removed here.
        pendingCallbacks[cmd.callback]?.let {
            getScanner().removeListener(it)
        }
    }

    fun handleGetOnInstallStatus(cmd: ANTIMALWARE.CMD_GET_ON_INSTALL_STATUS) {
        val response = EvroVioResponse.Success(
            data = getScanner().isInstallScanEnabled
        )
        cmd.log(response)
        cmd.callback(response)
    }
    fun handleGetScanStorageStatus(cmd: ANTIMALWARE.CMD_GET_SCAN_STORAGE_STATUS) {
        val response = EvroVioResponse.Success(
            data = getScanner().isAppScanEnabled
        )
        cmd.log(response)
        cmd.callback(response)
    }

    fun handleSetOnInstallStatus(cmd: ANTIMALWARE.CMD_SET_ON_INSTALL_STATUS) {
        getScanner().setOnlineScanEnabled(cmd.status)
        val response = EvroVioResponse.Success(
            data = Unit
        )
        cmd.log(response)
        cmd.callback(response)
    }

    fun handleSetScanStorageStatus(cmd: ANTIMALWARE.CMD_SET_SCAN_STORAGE_STATUS) {
        // One status value drives two scanner settings, cloud scan and install scan.
        getScanner().setCloudScanEnabled(cmd.status)
        getScanner().setInstallScanEnabled(cmd.status)
        val response = EvroVioResponse.Success(
            data = Unit
        )
        cmd.log(response)
        cmd.callback(response)
    }

    fun handleGetOnUploadStatus(cmd: ANTIMALWARE.CMD_GET_ON_UPLOAD_STATUS) {
        val response = EvroVioResponse.Success(
            data = getScanner().isUploadEnabled
        )
        cmd.log(response)
        cmd.callback(response)
    }

    fun handleScanInstalledApps(cmd: ANTIMALWARE.CMD_SCAN_INSTALLED_APPS) {
        getScanner().scanStorage(createResultListener(cmd))
    }

    fun dispatchCommand(cmd: ANTIMALWARE<*>) {
        // Used as a statement, so a command subtype without a branch is ignored and its callback
        // never runs.
        when (cmd) {
            is ANTIMALWARE.CMD_GET_ON_BOOT_SCAN_STATUS -> handleGetOnBootScanStatus(cmd)
            is ANTIMALWARE.CMD_SET_ON_BOOT_SCAN_STATUS -> handleSetOnBootScanStatus(cmd)
            is ANTIMALWARE.CMD_GET_ON_DOWNLOAD_SCAN_STATUS -> handleGetOnDownloadScanStatus(cmd)
            is ANTIMALWARE.CMD_SET_ON_DOWNLOAD_SCAN_STATUS -> handleSetOnDownloadScanStatus(cmd)
            is ANTIMALWARE.CMD_SCAN_PACKAGE_LIST -> handleScanPackageList(cmd)
            is ANTIMALWARE.CMD_SCAN_STORAGE -> handleScanStorage(cmd)
            is ANTIMALWARE.CMD_SCAN_ALL -> handleScanAll(cmd)
            is ANTIMALWARE.CMD_STOP_SCAN -> handleStopScan(cmd)
            is ANTIMALWARE.CMD_GET_ON_INSTALL_STATUS -> handleGetOnInstallStatus(cmd)
            is ANTIMALWARE.CMD_SET_SCAN_STORAGE_STATUS -> handleSetScanStorageStatus(cmd)
            is ANTIMALWARE.CMD_GET_ON_UPLOAD_STATUS -> handleGetOnUploadStatus(cmd)
            is ANTIMALWARE.CMD_SET_ON_UPLOAD_STATUS -> handleSetOnUploadStatus(cmd)
            is ANTIMALWARE.CMD_SCAN_INSTALLED_APPS -> handleScanInstalledApps(cmd)
            is ANTIMALWARE.CMD_SET_ON_INSTALL_STATUS -> handleSetOnInstallStatus(cmd)
            is ANTIMALWARE.CMD_GET_SCAN_STORAGE_STATUS -> handleGetScanStorageStatus(cmd)
        }
    }

    /**
     * Builds the internal scan listeners. These listeners are called when a scan command is
     * received and notifies the caller about the result of the scan.
     *
     * @param cmd the command
     * @param isScanPackages states if the command is a CMD_SCAN_PACKAGE_LIST scan
     */
    fun createResultListener(
        cmd: ANTIMALWARE<AntimalwareResponse>,
        isScanPackages: Boolean = false,
    ): ScanCallback {
        // The map is keyed by the callback function object, so a second command sharing the same
        // callback instance replaces the earlier listener entry.
        val listener = ScanListener(cmd, isScanPackages)
        pendingCallbacks[cmd.cmdCallback] = listener
        return listener
    }

    /**
     * Maps the scanner's negative error codes to feature errors; unlisted codes such as -311, -313
     * to -315 or any positive value return null, so ScanListener falls back to a server error.
     */
    fun toAntimalwareError(errorCode: Int): AntimalwareError? = when (errorCode) {
        -319 -> AntimalwareError.InternalOSGetInstalledApps
        -318 -> AntimalwareError.StoragePermissionNotGranted
        -317 -> AntimalwareError.DatabaseInitError
        -316 -> AntimalwareError.MalformedResult
        -312 -> AntimalwareError.CacheWrite
        -310 -> AntimalwareError.MediaStorageUnavailable
        -309 -> AntimalwareError.NotInitializedCorrectly
        -308 -> AntimalwareError.ScanStopped
        -307 -> AntimalwareError.InvalidAnswerFormat
        -306 -> AntimalwareError.CannotParseDir
        -305 -> AntimalwareError.InvalidPath
        -304 -> AntimalwareError.NotAFile
        -303 -> AntimalwareError.InternalParsingError
        -302 -> AntimalwareError.CannotParsePackage
        -301 -> AntimalwareError.NoSuchPackageInstalled
        -300 -> AntimalwareError.InvalidInputParameter
        else -> null
    }

    /**
     * One instance per scan command; it keeps the latest counts and turns scanner callbacks into
     * responses for that command only.
     */
    private class ScanListener(
        private val cmd: ANTIMALWARE<AntimalwareResponse>,
        private val isScanPackages: Boolean,
    ) : ScanCallback {
        /**
         * -1 means no count has been reported yet; progress sent before the first onScanCount
         * carries -1 for both counts.
         */
        private var scannedCount = -1
        private var toScanCount = -1

        override fun onProgress(actionType: Int, packageAnalyzed: String, progress: Int) {
            // Scanner action codes 1, 2 and 3 map to the three known phases; any other code is
            // reported as UNKNOWN rather than rejected.
            val type = when (actionType) {
                1 -> ProgressType.BUILDING_PACKAGE_LIST
                2 -> ProgressType.ANALYZING
                3 -> ProgressType.ASKING_CLOUD
                else -> ProgressType.UNKNOWN
            }
            val response = EvroVioResponse.Success<AntimalwareResponse>(
                data = AntimalwareResponse.Progress(
                    type = type,
                    appInfo = packageAnalyzed,
                    progress = progress,
                    scannedCount = scannedCount,
                    toScanCount = toScanCount
                )
            )
            cmd.log(response)
            cmd.cmdCallback(response)
        }

        /**
         * Only stores the counts; no response goes out until the next onProgress, which includes
         * them.
         */
        override fun onScanCount(scannedCount: Int, toScanCount: Int) {
            this.scannedCount = scannedCount
            this.toScanCount = toScanCount
        }

        override fun onResults(resultScan: ArrayList<ScanResult2>?) {
            // A null or empty list becomes a Feature error and returns before the pendingCallbacks
            // removal at the end of this method.
            if (resultScan.isNullOrEmpty()) {
                val error: AntimalwareError
                if (isScanPackages) {
                    error = AntimalwareError.NoAPKsInPath
                } else {
                    error = AntimalwareError.NotScanned
                }
                val response =
                    EvroVioResponse.Error<AntimalwareError>(EvroVioResponseError.Feature(error))
                cmd.log(response)
                cmd.cmdCallback(response)
                return
            }

            // Codes 0, 1, 2, 4 and 8 become Success entries with a status; any other code, for
            // example -308, becomes an Error entry carrying that code.
            val response = resultScan.map { result ->
                when (result.resultCode) {
                    0 -> ScanResult.Success(ScanResultStatus.CLEAN, result.toResultInfo())
                    1 -> ScanResult.Success(ScanResultStatus.INFECTED, result.toResultInfo())
                    2 -> ScanResult.Success(ScanResultStatus.AGGRESSIVE_ADWARE, result.toResultInfo())
                    4 -> ScanResult.Success(ScanResultStatus.ADWARE, result.toResultInfo())
                    8 -> ScanResult.Success(ScanResultStatus.PUA, result.toResultInfo())
                    else -> ScanResult.Error(result.resultCode)
                }
            }

            // Only the first entry decides the response: [-308, 0] yields
            // Error(Feature(ScanStopped)), while [0, -308] yields Finished holding both the clean
            // Success and the Error entry.
            when (val firstResult = response.firstOrNull()) {
                is ScanResult.Error -> {
                    val errorCode = firstResult.errorCode
                    // 400 to 600 inclusive becomes Http, e.g. 404; otherwise a known scanner code
                    // such as -305 becomes Feature(InvalidPath), and anything else becomes Server
                    // with the looked-up error or Other(code).
                    val err = when(errorCode) {
                        in 400..600 -> EvroVioResponseError.Http(errorCode)
                        else -> toAntimalwareError(errorCode)?.let {
                                EvroVioResponseError.Feature(it)
                            }?: EvroVioResponseError.Server(EvroVioError.getServerError(errorCode) ?: ServerError.Other(errorCode))
                    }
                    val errorResponse = EvroVioResponse.Error<AntimalwareError>(err)
                    cmd.log(errorResponse)
                    cmd.cmdCallback(errorResponse)
                }
                else -> {
                    val successResponse =
                        EvroVioResponse.Success<AntimalwareResponse>(
                            data = AntimalwareResponse.Finished(response)
                        )
                    cmd.log(successResponse)
                    cmd.cmdCallback(successResponse)
                }
            }

            // Runs after either final response, so a later stop command for this callback finds no
            // listener.
            pendingCallbacks.remove(cmd.cmdCallback)
        }
    }

    /**
     * The flag is set only once a context exists; without one the call does nothing and a later
     * call tries again.
     */
    fun registerScanReceiver() {
        if (receiverRegistered) {
            LogUtils.logInfo("CommandsHandler", "Receiver already registered")
            return
        }

        EvroVioProvider.getContext()?.let {
            receiverRegistered = true

            // The filter covers the scanner's install, mount, download and remote scan results
            // plus mount progress, all delivered to the one receiver.
            val ifilter = IntentFilter()
            ifilter.addAction("com.lantavia.scanner.ON_INSTALL_SCAN_RESULT")
            ifilter.addAction("com.lantavia.scanner.ON_MOUNT_SCAN_RESULT")
            ifilter.addAction("com.lantavia.scanner.ON_DOWNLOAD_SCAN_RESULT")
            ifilter.addAction("com.lantavia.scanner.ON_MOUNT_SCAN_PROGRESS")
            ifilter.addAction("com.lantavia.scanner.ON_REMOTE_SCAN_RESULT")

            ContextCompat.registerReceiver(it, receiver, ifilter, 4)
            LogUtils.logInfo("CommandsHandler", "Scan receiver registered")
        }
    }

    /**
     * Unregisters the scan receiver
     */
    fun unregisterScanReceiver() {
        // Unregistering is skipped when not registered, since unregistering an unknown receiver
        // throws on Android.
        if (!receiverRegistered) {
            return
        }

        // Without a context the flag stays true, so a later call can still unregister.
        EvroVioProvider.getContext()?.let {
            receiverRegistered = false
            it.unregisterReceiver(receiver)
            LogUtils.logInfo("CommandsHandler", "Scan receiver unregistered")
        }
    }

    /**
     * Registers the remote scan receiver which receives push notifications
     */
    private fun registerRemoteReceiver() {
        // Same guard pattern as registerScanReceiver; the flag is set only when a context is
        // available.
        if (remoteReceiverRegistered) {
            LogUtils.logInfo("CommandsHandler", "Remote scan receiver already registered")
            return
        }

        EvroVioProvider.getContext()?.let { context ->
            remoteReceiverRegistered = true

            // The filter matches the push receive action with the bdpush scheme; without an
            // authority, Android intent filters accept any authority for that scheme.
            val remoteFilter = IntentFilter().apply {
                addAction("com.lantavia.fcm.intent.RECEIVE")
                addDataScheme("bdpush")
                // Only when both sender id and app id exist are push messages registered and the
                // filter narrowed to the app id as authority.
                EvroVioProvider.getSenderId()?.let { senderId ->
                    EvroVioProvider.getAppId()?.let { appId ->
                        CommandsManager(context).registerPush(senderId, appId, null)
                        addDataAuthority(appId, null)
                    }
                }
            }

            // LocalBroadcastManager delivers only broadcasts sent inside this process, unlike the
            // context receiver used for scanner results.
            LocalBroadcastManager.getInstance(context)
                .registerReceiver(resultCache, remoteFilter)
            LogUtils.logInfo("CommandsHandler", "Remote scan receiver registered")
        }
    }

    /**
     * Unregisters the remote scan receiver
     */
    private fun unregisterRemoteReceiver() {
        if (!remoteReceiverRegistered) {
            return
        }

        // Without a context the flag stays true and the receiver stays attached until a later call
        // succeeds.
        EvroVioProvider.getContext()?.let {
            remoteReceiverRegistered = false
            LocalBroadcastManager.getInstance(it).unregisterReceiver(resultCache)
            LogUtils.logInfo("CommandsHandler", "Remote scan receiver unregistered")
        }
    }

    /**
     * Listener for dispatched antimalware commands.
     */
    private object CommandsListener : ScanCommandsDispatcher.ScanCommandsListener {

        /**
         * Initialization is retried before each command until it has succeeded and an app id is
         * stored; the command is dispatched even if initialization still could not run.
         */
        override fun onSendCommand(command: ANTIMALWARE<*>) {
            if (!scanEnabled || AppIdHolder.getAppId() == null) {
                initialize()
            }
            dispatchCommand(command)
            ApkFileListener.refreshListener()
        }

        /**
         * Enable state changes from the dispatcher go through setAntimalwareEnabled, so receivers
         * and dispatcher listeners follow the setting.
         */
        override fun setEnableState(isEnabled: Boolean) {
            setAntimalwareEnabled(isEnabled)
            ApkFileListener.refreshListener()
        }
    }

    private val commandsListener: ScanCommandsDispatcher.ScanCommandsListener = CommandsListener

    /**
     * Registers command listener
     */
    fun registerCommandsListener() {
        // Commands reach CommandsListener only after this call, and nothing inside this object
        // makes it.
        ScanCommandsDispatcher.registerListener(commandsListener)
    }
}
