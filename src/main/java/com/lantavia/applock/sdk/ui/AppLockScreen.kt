/*
 * Runs the lock screen for a protected app: it binds views from the container's content view,
 * collects PIN digits through one key listener shared by the keypad and the root view, and checks
 * the entry after every keystroke. A correct PIN, or a biometric state of 1, ends in onUnlocked,
 * which reports success and clears photo and lock state. A wrong full-length PIN, or a biometric
 * state of 3, goes through unlockWith, which counts the failure, may start a camera capture and
 * may show a timed lockout overlay. attachContainer has to run before the other members, because
 * bindViews is what sets the lateinit views. The lockout start time lives in LockStateManager, so
 * a lockout carries over a detach and reattach.
 */
package com.lantavia.applock.sdk.ui

import androidx.camera.lifecycle.ProcessCameraProvider as LifecycleCameraProvider
import lockscreen.LockContainer
import app.applock.BiometricsHelper
import app.applock.BiometricsRepositoryProvider
import applock.LockStateManager
import app.applock.PhotoTakenReceiver
import app.applock.PollingHelper
import applock.R
import app.applock3.AppLockEngine
import app.storage.BdUtils
import app.storage.NetworkUtils
import camerastate.CameraStateNotifier
import screen.ScreenProtection
import textformat.UrlBuilder
import com.bd.android.shared.sphoto.CameraXHelper
import com.bd.android.shared.sphoto.PhotoManager
import com.lantavia.epaassdk.applock.UnlockType
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.CountDownTimer
import android.os.Handler
import android.os.SystemClock
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import androidx.camera.core.ImageCapture as CaptureUseCase
import androidx.camera.core.Preview as PreviewUseCase
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Built with an app context and the engine that receives cancel and configuration-change calls;
 * the engine also supplies the locked package each time a container is attached.
 */
class AppLockScreen(pContext: Context, engine: AppLockEngine) {

        // ══════════════════════════════════════════════════════════════════════
    //  Constants & public API  [COMPANION]
    // ══════════════════════════════════════════════════════════════════════

    companion object {
        private val TAG = "${AppLockScreen::class.java.simpleName}"

        val tag: String
            get() {
                return TAG
            }

    }

    // ── Core ──────────────────────────────────────────────────────────────────

    private val keyListener = KeyInputHandler()  //[KEYPAD]

    private val context : Context = pContext
    /**
     * Digits typed so far. The key handler, resetState and the lockout finish all change it, and
     * it is copied into pinInput after each change so the field never shows anything else.
     */
    private var enteredPin = ""                         //[KEYPAD]

    private var lockEngine: AppLockEngine? = engine

    // ── Container ─────────────────────────────────────────────────────────────

    private var container: LockContainer? = null

    // ── Lockout ───────────────────────────────────────────────────────────────

    private var lockoutTimer: CountDownTimer? = null   //[LOCKOUT]

    // ── Password visibility ───────────────────────────────────────────────────

    private var passwordVisible = false                 //[PASSWORD_TOGGLE]

    // ── Views ─────────────────────────────────────────────────────────────────

    private var pinInput: EditText? = null             //[VIEW_BINDING]
    private lateinit var appNameView: TextView          //[APP_INFO]
    private lateinit var hyperlinkView: LinkEnabledTextView //[HYPERLINK]
    private lateinit var hyperlinkShortView: TextView   //[HYPERLINK]
    private lateinit var passwordToggle: View            //[PASSWORD_TOGGLE]
    private lateinit var closeButton: ImageButton        //[CLOSE]

    // ── Keypad ──────────────────────────────────────────────────────────────
    private var keypadController: PinPad? = null

    // ── Lockout overlay ─────────────────────────────────────────────────────
    private lateinit var overlay: View                  //[LOCKOUT]
    private lateinit var overlayHyperlinkView: LinkEnabledTextView //[LOCKOUT]
    private lateinit var overlayMessageView: TextView    //[LOCKOUT]

     // ── Biometry ────────────────────────────────────────────────────────────────

    private var packageName: String? = null             //[BIOMETRY]
    /**
     * Created on first use in attachContainer; its init already moves the registry to STARTED, so
     * the following dispatchStart changes nothing the first time.
     */
    private val lifecycleOwner by lazy { LockScreenLifecycleOwner() } //[BIOMETRY]

    /**
     * Built once and passed to CameraXHelper.bindCamera on every capture.
     */
    private val captureConfig = CaptureUseCase.Builder().setCaptureMode(1).build()
    private lateinit var cameraProvider: LifecycleCameraProvider // [CAMERA]

    // ── SPhoto ──────────────────────────────────────────────────────────────────

    private val sPhotoManager = PhotoManager.getInstance()
    /**
     * Registered with observeForever in attachContainer. A status of 1 is handled as a biometric
     * unlock, 3 as a failed biometric attempt, and any other value returns without further action.
     */
    private val cameraStateLiveData = Observer<Int> { status: Int ->
        when (status) {
            1 -> {
                onUnlocked(UnlockType.BIOMETRICS)
            }
            3 -> {
                unlockWith(UnlockType.BIOMETRICS)
            }
            else -> return@Observer
        }
        // Resetting to 0 fires this observer again, and the else branch ignores it, so a handled
        // status is acted on only once.
        BiometricsRepositoryProvider.getInstance().setBiometricState(0)
    }

    private lateinit var sPhotoContainer: View            //[CAMERA]
    private lateinit var sPhotoPreview: PreviewView       //[CAMERA]
    /**
     * Asked whether APPLOCK photo protection is on, by onUnlocked and unlockWith.
     */
    private var sPhotoFeatures: PhotoManager = PhotoManager.getInstance()  //[CAMERA]

    // ── Key handling ──────────────────────────────────────────────────────────

    inner class KeyInputHandler : View.OnKeyListener {
        // Turned off while a lockout runs and after a dismiss, so keys are then passed on
        // unhandled.
        private var enabled = true

        fun setEnabled(bStatus: Boolean) {
            enabled = bStatus
        }

        override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
            if (!enabled) return false       // [KEYPAD]

            // Each key press delivers a down and an up event; reacting only to ACTION_UP counts
            // every press once.
            if (event.action != KeyEvent.ACTION_UP) return false

            var charPressed = ' '
            // toChars throws for an invalid code point, and charPressed then stays a space, which
            // never matches a digit.
            try {
                val ca = Character.toChars(event.unicodeChar)
                charPressed = ca[0]
            } catch (e: IllegalArgumentException) {
                // Nothing to do
            }

            // The digit character for the key, appended directly for KEYCODE_0 to KEYCODE_9.
            val pressed = event.number
            var bDeleted = false

            when (keyCode) {
                // Back is always consumed, even in pinned lock-task mode where exitIfNotLockTask
                // does nothing.
                KeyEvent.KEYCODE_BACK -> {
                    exitIfNotLockTask()
                    return true
                }

                KeyEvent.KEYCODE_DEL -> {
                    // Deleting from an empty entry leaves it empty. bDeleted stops the shorter
                    // entry from counting as a wrong attempt below.
                    enteredPin = if (enteredPin.isNotEmpty()) enteredPin.substring(0, enteredPin.length - 1) else ""
                    bDeleted = true
                }

                KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
                KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8,
                KeyEvent.KEYCODE_9 -> {
                    enteredPin += pressed
                }

                else -> {
                    // Other keys can still produce a digit through their number or unicode
                    // character. Keys that produce neither return false, so they are not consumed
                    // and the field is not redrawn.
                    if (pressed in '0'..'9' || charPressed in '0'..'9') {
                        enteredPin += if (pressed in '0'..'9') pressed else charPressed
                    } else {
                        return false
                    }
                }
            }

            // Checked after every handled key, deletions included, so a correct PIN unlocks as
            // soon as its last digit is typed, with no confirm key.
            val pinCorrect = NetworkUtils.checkAppPassword(enteredPin)
            if (pinCorrect) {
                // ── Correct PIN ──────────────────────────────────────────────────────────
                if ( !NetworkUtils.isPasswordSynced() ) {
                    // Only an unsynced password is sent, together with the recovery secret and
                    // channel from LockStateManager.
                    NetworkUtils.sendAppPasswordAsync(context, enteredPin, LockStateManager.getInstance().recoverySecret, LockStateManager.getInstance().recoveryChannel)
                }

                // Set before onUnlocked so the camera state reflects the PIN unlock before success
                // is reported.
                CameraStateNotifier.setCameraState(1)

                onUnlocked(UnlockType.PIN)

            } else if (NetworkUtils.getPasswordLength() > 0) {
                // ── Wrong PIN ────────────────────────────────────────────────────────────
                if ((enteredPin.length == NetworkUtils.getPasswordLength()) && !bDeleted) {
                    // Reached only when the entry length equals the stored length and the last key
                    // was not a delete. With a stored length of 4, the fourth wrong digit lands
                    // here, but deleting from 5 back to 4 digits does not. resetAttempts runs
                    // before unlockWith increments the count.
                    LockStateManager.getInstance().resetAttempts()

                    CameraStateNotifier.setCameraState(0)

                    // Wrong PIN
                    unlockWith(UnlockType.PIN)
                }

                // When no password length is stored, neither check in this branch runs. With a
                // stored length of 4, the fourth wrong digit reports a failure, digits five to
                // seven are kept, and the eighth clears the entry.
                if (enteredPin.length >= 8) {
                    // Restart the entry
                    enteredPin = ""
                }
            }

            // Returning true consumes the key, so the framework does not also handle it.
            pinInput?.setText(enteredPin)
            return true
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Attach / Detach  [LIFECYCLE]
    // ══════════════════════════════════════════════════════════════════════════

    fun attachContainer(container: LockContainer?) {
        // Read on every attach, so a reused screen picks up the currently locked package.
        packageName = lockEngine?.getLockedPackage()
        this.container = container
        val root = container?.contentView
        lifecycleOwner.dispatchStart()    //[BIOMETRY]
        // Throws if the container or its content view is null.
        bindViews(root!!)
        enableInput()
        // A running lockout takes priority: the camera and the biometric observer are set up only
        // when not locked out, the container is active and biometrics are required. The same
        // conditions decide their removal in onContainerDetached.
        if (isLockedOut()) showLockoutOverlay() else if (this.container != null && this.container?.isActive == true && BiometricsHelper.isLockRequired(context)) {
            enableCamera()
            BiometricsRepositoryProvider.getInstance().biometricState().observeForever(cameraStateLiveData)
        }
        Executors.newSingleThreadExecutor()
    }

    fun getContext(): Context {
        return context
    }

    fun onContainerDetached(container: LockContainer) {
        // Detaching any container other than the current one is ignored, so a stale detach cannot
        // stop the current screen.
        if (container != this.container) return
        if (container.isActive) {
            // The observer is removed only when the container is still active and biometrics are
            // required, which matches the conditions used to add it in attachContainer.
            if (BiometricsHelper.isLockRequired(context)) {
                BiometricsRepositoryProvider.getInstance().setBiometricsEnabled(false)
                BiometricsRepositoryProvider.getInstance().biometricState().removeObserver(cameraStateLiveData)
            }
        }
        // Cancel the timer; the lockout start time is kept.
        lockoutTimer?.cancel()
        lockoutTimer = null
        // Moves the camera lifecycle to stopped, so a camera bound through lifecycleOwner stops
        // with the screen.
        lifecycleOwner.dispatchStop()      //[BIOMETRY]
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  State reset  [LIFECYCLE]
    // ══════════════════════════════════════════════════════════════════════════

    fun resetState() {
        // Clears only the fields; the views are updated at the next bind or enableInput. The
        // camera state goes to -1 one second later on the main looper.
        enteredPin      = ""
        passwordVisible = false
        Handler(context.mainLooper).postDelayed({ CameraStateNotifier.setCameraState(-1) }, 1000)
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  View binding  [VIEW_BINDING]
    // ══════════════════════════════════════════════════════════════════════════

    private fun bindViews(container: View) {
        // ── Lock icons ────────────────────────────────────────────────────────
        val mainIconView   = container.findViewById<ImageView>(R.id.locked_app_icon)
        // The locked app's icon and this app's own icon; both get ScreenProtection.applyProtection
        // below, each with its own package.
        val keyIconView    = container.findViewById<ImageView>(R.id.own_app_icon)

        pinInput        = container.findViewById(R.id.pin_input)

        // ─ Keypad ─────────────────────────────────────────
        keypadController = PinPad(container.findViewById(R.id.keypad), keyListener)
        // The same listener is set on the root view, so hardware keys and keypad presses edit one
        // shared entry.
        container.setOnKeyListener(keyListener)

        appNameView     = container.findViewById(R.id.app_name)
        passwordToggle  = container.findViewById(R.id.password_toggle)
        closeButton     = container.findViewById(R.id.close_button)

        // Puts back digits kept from before a rebind.
        pinInput?.setText(enteredPin)

        // ── Hyperlink ─────────────────────────────────────────────────────────
        hyperlinkView      = container.findViewById(R.id.hyperlink)
        hyperlinkShortView = container.findViewById(R.id.hyperlink_short)
        // The short link dismisses the screen without sending the user home.
        hyperlinkShortView.setOnClickListener { dismissAfterDelay(false) }

        // ── Lockout overlay ───────────────────────────────────────────────────
        overlay            = container.findViewById(R.id.lockout_overlay)
        overlayHyperlinkView = overlay.findViewById(R.id.overlay_hyperlink)
        overlayMessageView = overlay.findViewById(R.id.overlay_message)

        // ── SPhoto ───────────────────────────────────────────────────────────
        sPhotoContainer = container.findViewById(R.id.sphoto_container)
        sPhotoPreview   = sPhotoContainer.findViewById(R.id.sphoto_preview)

        // Must run after the overlay views are bound, because it writes to overlayHyperlinkView.
        updateHyperlinks()

        ScreenProtection.applyProtection(context, packageName, mainIconView)
        ScreenProtection.applyProtection(context, context.packageName, keyIconView)

        // ── App info ──────────────────────────────────────────────────────────
        loadAppLabel()

        // ── Password field ────────────────────────────────────────────────────
        applyPasswordVisibility(passwordVisible)
        // Installed after the initial visibility is applied, so the first click flips the restored
        // state.
        setupPasswordToggle()

        // ── Navigation ────────────────────────────────────────────────────────
        closeButton.setOnClickListener { exitIfNotLockTask() }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  App info  [APP_INFO]
    // ══════════════════════════════════════════════════════════════════════════

    private fun loadAppLabel() {
        // If the package is null or no longer installed, the app name keeps whatever the layout
        // holds.
        val pm = context.packageManager
        var packageInfo: ApplicationInfo? = null
        try {
            if (packageName != null) {
                packageInfo = pm.getApplicationInfo(packageName!!, 0)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            // The label stays unset
        }
        if (packageInfo != null) {
            appNameView.text = pm.getApplicationLabel(packageInfo)
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Hyperlinks  [HYPERLINK][BROWSER]
    // ══════════════════════════════════════════════════════════════════════════

    // Update hyperlinks
    private fun updateHyperlinks() {
        // Chooses between two link layouts. When the locked app is a browser, a tap on the link
        // would open the locked app itself.
        val centralUrl = context.getString(R.string.central_url)
        val browserLocked = isBrowserLocked()

        if (!browserLocked) {
            hyperlinkView.visibility = View.GONE
            hyperlinkShortView.visibility = View.VISIBLE
            // Non-browser case: the short view is shown, the overlay link stays clickable, and
            // both receive the same text built from the short string.
            overlayHyperlinkView.setClickable(true)

            val builder = UrlBuilder.create(context, R.string.retrieve_pin_text_short)
                .put("central_url_long", centralUrl)    // [BROWSER]

            val urlString = builder.build().toString()

            HtmlLinkUtils.setHtmlLinks(hyperlinkShortView, urlString)
            HtmlLinkUtils.setHtmlLinks(overlayHyperlinkView, urlString)
        } else {
            // Browser case: the full text is rendered as HTML into the long view and the overlay,
            // and the overlay link is made non-clickable.
            hyperlinkView.visibility = View.VISIBLE
            hyperlinkShortView.visibility = View.GONE
            overlayHyperlinkView.setClickable(false)

            val builder = UrlBuilder.create(context, R.string.retrieve_pin_text)
                .put("central_url", centralUrl)                 // [BROWSER]
                .put("central_url_long", centralUrl)

            val urlString = builder.build().toString()

            hyperlinkView.text = HtmlCompat.fromHtml(urlString, HtmlCompat.FROM_HTML_MODE_LEGACY)
            overlayHyperlinkView.text = HtmlCompat.fromHtml(urlString, HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
    }

    // Check if the locked app is a browser
    private fun isBrowserLocked(): Boolean {
        // Treats the locked package as a browser if it is among the activities that resolve a
        // default VIEW intent for a web URL.
        val packageManager = context.packageManager
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"))
        val resolveInfoList = packageManager.queryIntentActivities(browserIntent, PackageManager.MATCH_DEFAULT_ONLY)
        for (item in resolveInfoList) {
            val activityInfo = item.activityInfo
            if ((activityInfo != null) && (activityInfo.packageName != null) && (activityInfo.packageName == packageName)) {
                BdUtils.logInfo(TAG, "browser locked :$packageName, not following retrieve pin link")
                return true
            }
        }
        return false
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Attempt counter  [ATTEMPTS][TAKE_PICTURE]
    // ══════════════════════════════════════════════════════════════════════════

    // Reset attempt counter
    private fun resetAttemptCounter() {
        // Clears stored photos from LockStateManager, but only when at least one exists.
        if (LockStateManager.getInstance().photoCount > 0) {
            LockStateManager.getInstance().clearPhotos()
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Key input  [INPUT]
    // ══════════════════════════════════════════════════════════════════════════

    private fun enableInput() {
        // Re-enables both input paths and redraws the current entry.
        keypadController?.setKeysEnabled(true)
        pinInput?.setText(enteredPin)
        keyListener.setEnabled(true)
    }

    /**
     * Leaves pinInput untouched, so typed digits stay visible while input is off.
     */
    private fun disableInput() {
        keypadController?.setKeysEnabled(false)
        keyListener.setEnabled(false)
    }

    // ═══════════════════════════════════════════════════════════════════════════
    //  Password visibility toggle  [PASSWORD_TOGGLE]
    // ═══════════════════════════════════════════════════════════════════════════

    private fun setupPasswordToggle() {
        passwordToggle.setOnClickListener { applyPasswordVisibility(!passwordVisible) }
    }

    /**
     * A null transformation shows the digits in plain text. Both branches set the flag and the
     * icon, so they always match the field.
     */
    private fun applyPasswordVisibility(value: Boolean) {
        if (value) {
            // Make password visible
            pinInput?.transformationMethod = null
            passwordToggle.findViewById<ImageView>(R.id.password_toggle_icon).setImageResource(R.drawable.ic_password_visible)
            passwordVisible = true
        } else {
            // Make password hidden
            passwordVisible = false
            pinInput?.transformationMethod = PasswordTransformationMethod.getInstance()
            passwordToggle.findViewById<ImageView>(R.id.password_toggle_icon).setImageResource(R.drawable.ic_password_hidden)
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Close / unlock  [UNLOCK]
    // ══════════════════════════════════════════════════════════════════════════

    private fun exitIfNotLockTask() {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // In pinned lock-task mode, close and back leave the screen up.
        if (am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_PINNED) {
            dismissAfterDelay(true)
        }
    }

    /**
     * Runs 200 ms later on the main looper. Input is turned off first so no key is handled during
     * the cancel; the engine is told last.
     */
    private fun dismissAfterDelay(goHome: Boolean) {
        Handler(context.mainLooper).postDelayed({
            disableInput()
            if (goHome) NetworkUtils.goHome(context)
            lockEngine?.onCancelLockScreen2()
        }, 200)
    }

    private fun onUnlocked(source: UnlockType) {
        // Photo handling is told about the unlock only when APPLOCK photo protection is on.
        if (sPhotoFeatures.isEnabledFor(PhotoManager.ProtectionType.APPLOCK)) {
            sPhotoFeatures.onAppUnlocked(PhotoManager.ProtectionType.APPLOCK, packageName)
        }

        // Reports the unlock source to the engine, then clears photos and lock state.
        AppLockEngine.onSuccessfulUnlock2(packageName, source)
        resetAttemptCounter()
        LockStateManager.getInstance().resetAfterUnlock()
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Lockout  [LOCKOUT]   (attempts, lockout time, timestamps)
    // ══════════════════════════════════════════════════════════════════════════

    private fun isLockedOut(): Boolean = LockStateManager.getInstance().isLockedOut

    /**
     * Turns off keys and biometrics before the overlay appears, so no attempt can be made behind
     * it.
     */
    private fun showLockoutOverlay() {
        keyListener.setEnabled(false)
        BiometricsRepositoryProvider.getInstance().setBiometricsEnabled(false)
        overlay.visibility = View.VISIBLE
        val lockoutStart = LockStateManager.getInstance().lockoutStart
        val now = SystemClock.elapsedRealtime()
        val remainingMillis: Long
        // A start of 0 means no lockout is running, so one starts now with the full duration.
        // Otherwise the remainder comes from the stored elapsedRealtime start, which lets a
        // reattached screen resume the countdown. For example, a 30000 ms duration started 12000
        // ms ago leaves 18000 ms.
        if (0L == lockoutStart) {
            remainingMillis = LockStateManager.LOCKOUT_DURATION
            LockStateManager.getInstance().setLockoutStart(now)
        } else {
            // Compute remaining time based on the original lockout start time
            remainingMillis = lockoutStart + LockStateManager.LOCKOUT_DURATION - now
        }

        // toSeconds truncates, so 18500 ms shows 18.
        val seconds = TimeUnit.MILLISECONDS.toSeconds(remainingMillis)
        overlayMessageView.text = context.resources.getString(R.string.lockout_countdown, seconds)

        // Prevents a second timer when the overlay is shown again while one is running. Detach
        // nulls the timer, so the next attach builds a new one from the remaining time. If the
        // duration already ran out while detached, the remainder is zero or negative and the timer
        // finishes right away.
        if (lockoutTimer == null) {
            lockoutTimer = object : CountDownTimer(remainingMillis, 1000) {
                override fun onTick(ms: Long) {
                    val s = TimeUnit.MILLISECONDS.toSeconds(ms)
                    overlayMessageView.text = context.resources.getString(R.string.lockout_countdown, s)
                }

                // Clearing the start to 0 lets the next lockout begin fresh. The entry and
                // visibility flag are reset and the engine is told so it can refresh.
                override fun onFinish() {
                    overlay.visibility = View.GONE
                    LockStateManager.getInstance().setLockoutStart(0)
                    pinInput?.setText("")
                    keyListener.setEnabled(true)
                    enteredPin      = ""
                    passwordVisible = false
                    lockEngine?.onConfigurationChanged()
                    lockoutTimer    = null
                }
            }
            lockoutTimer?.start()
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Biometry  [BIOMETRY]
    // ══════════════════════════════════════════════════════════════════════════

    private fun enableCamera() {
        // Only sets the flag in the biometrics repository; capture itself starts later in
        // startCameraPreview.
        BiometricsRepositoryProvider.getInstance().setBiometricsEnabled(true)
    }

    // Lifecycle the camera is bound to while the lock screen is shown
    class LockScreenLifecycleOwner : LifecycleOwner {
        /**
         * The registry is created lazily because it needs this owner, which the init block then
         * moves to STARTED.
         */
        private val registryLazy = lazy { LifecycleRegistry(this) }
        private val registry: LifecycleRegistry get() = registryLazy.value
        private val lifecycleRegistry: Lifecycle

        init {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
            lifecycleRegistry = registry
        }

        override val lifecycle: Lifecycle
            get() = lifecycleRegistry

        /**
         * Has no effect when the registry is already STARTED.
         */
        fun dispatchStart() {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        }

        fun dispatchStop() {
            registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        }
    }

    private fun startCameraPreview(surfaceProvider: PreviewUseCase.SurfaceProvider) {
        // The provider arrives asynchronously. The listener runs on the main executor and binds
        // through lifecycleOwner, so the capture follows dispatchStart and dispatchStop.
        val cameraProviderFuture = LifecycleCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            cameraProvider = cameraProviderFuture.get()
            CameraXHelper.bindCamera(
                lifecycleOwner,
                cameraProvider,
                surfaceProvider,
                sPhotoManager,
                captureConfig,
                true,
                packageName,
                0,
                context
            )
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Despite its name, handles a failed PIN or biometric attempt. Nothing is counted or reported
     * when no locked package is known.
     */
    private fun unlockWith(src: UnlockType) {
        val lockedPackage = packageName
        if (null != lockedPackage) {
            val appLockSPhotoEnabled = sPhotoFeatures.isEnabledFor(PhotoManager.ProtectionType.APPLOCK)
            if (appLockSPhotoEnabled) {
                // The attempt count goes up only when photo protection is on; otherwise the
                // failure is just reported.
                LockStateManager.getInstance().incrementAttempts()
                // Take a photo once the attempt count reaches 3
                if (LockStateManager.getInstance().failedAttempts >= 3) {
                    // Stores the source so the photo receiver can tie the capture to this attempt.
                    // clearPhotoState runs right after the asynchronous preview start, not after
                    // the capture.
                    PhotoTakenReceiver.setUnlockType(src)
                    val surfaceProvider = sPhotoPreview.surfaceProvider
                    startCameraPreview(surfaceProvider)
                    LockStateManager.getInstance().clearPhotoState()
                } else {
                    PollingHelper.reportUnlockAttempt(lockedPackage, false, null, src)
                }
            } else {
                PollingHelper.reportUnlockAttempt(lockedPackage, false, null, src)
            }
        }

        // A lockout is only ever shown after a PIN failure, never after a biometric one, and only
        // when LockStateManager says a lockout is due.
        if ((src == UnlockType.PIN) && LockStateManager.getInstance().shouldShowLockout()) {
            showLockoutOverlay()
        }
    }
}
