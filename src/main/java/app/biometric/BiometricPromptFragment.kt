/*
 * Shows a layout and drives an androidx BiometricPrompt from a shared status LiveData, where true
 * starts authentication and false cancels it. The prompt is built once in onCreate, tied to this
 * fragment and run on the main executor. Its callbacks report back through the same repository,
 * and errors also change AppLockManager settings. A configuration change removes the fragment, and
 * destroying its view marks the prompt hidden.
 */
package app.biometric

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.applock.AnimRes
import app.applock.AppLockManager
import app.applock.BiometricsHelper
import app.applock.BiometricsRepositoryProvider

/**
 * 生物识别界面
 */
class BiometricPromptFragment : Fragment() {
    private var prompt: BiometricPrompt? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(AnimRes.animC, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is bound to the view lifecycle, so it stops after onDestroyView and is
        // added again if the view is recreated.
        BiometricsRepositoryProvider.getInstance().statusLiveData()
            .observe(viewLifecycleOwner) {
                if (it) {
                    authenticate(requireContext())
                } else {
                    prompt?.cancelAuthentication()
                }
            }
    }

    override fun onDestroyView() {
        BiometricsRepositoryProvider.getInstance().setPromptVisible(false)
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The prompt is built here so it exists before the observer in onViewCreated can call
        // authenticate; requireContext means createPrompt never gets null.
        prompt = createPrompt(requireContext())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // On rotation or any other configuration change, the fragment removes itself, and the
        // onDestroyView that follows marks the prompt hidden.
        activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
        super.onConfigurationChanged(newConfig)
    }

    fun authenticate(context: Context?) {
        if (null == context) return
        val promptInfo = BiometricsHelper.buildPromptInfo()
        // Nothing happens if createPrompt returned null.
        prompt?.authenticate(promptInfo)
    }

    fun createPrompt(context: Context?): BiometricPrompt? {
        if (null == context) return null
        val executor = ContextCompat.getMainExecutor(context)
        val authCallback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                when (errorCode) {
                    // A temporary lockout turns on auto lock and a permanent one turns on timed
                    // unlock; every error code then hides the prompt.
                    BiometricPrompt.ERROR_LOCKOUT -> {
                        AppLockManager.getInstance().setAutoLock(true)
                    }
                    BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> {
                        AppLockManager.getInstance().setTimedUnlock(true)
                    }
                    else -> {
                    }
                }
                BiometricsRepositoryProvider.getInstance().setPromptVisible(false)
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                // A rejected attempt reports 3 and success reports 1; neither of these callbacks
                // marks the prompt hidden.
                BiometricsRepositoryProvider.getInstance()
                    .updateStatus(3)
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                BiometricsRepositoryProvider.getInstance()
                    .updateStatus(1)

            }
        }
        return BiometricPrompt(this, executor, authCallback)
    }
}
