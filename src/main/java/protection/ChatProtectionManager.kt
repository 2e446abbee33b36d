package protection

import app.belbedex.BelbeDexManager
import app.belbedex.BelbeDexSettings
import com.lantavia.epaassdk.core.BelbeDexError
import com.lantavia.epaassdk.core.EvroVioProvider
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.EvroVioResponseError
import com.lantavia.epaassdk.pelridor.MandatoryPermissions
import core.AppContext
import url.exception.UrlExceptions

/**
 * Chat protection as the SDK's command handler sees it, over [BelbeDexManager] (the engine side:
 * start, stop, permissions, allowed links) and the scam engine's link exceptions.
 */
object ChatProtectionManager {

    val isAvailable: EvroVioResponse<Boolean, BelbeDexError>
        get() = BelbeDexManager.isSupported()

    val missingPermissions: EvroVioResponse<List<MandatoryPermissions>, BelbeDexError>
        get() = BelbeDexManager.getMandatoryPermissions()

    /** Protection runs: the engine and the chat policy are both on. */
    val isEnabled: Boolean
        get() = BelbeDexManager.isEnabled()

    /** The stored started flag (set by a successful start, cleared by stop). */
    fun isStarted(): Boolean =
        EvroVioProvider.context?.let { BelbeDexSettings.getInstance(it).isFeatureOn } ?: false

    /** true starts protection; false only clears the started flag. */
    fun setStarted(started: Boolean): EvroVioResponse<Unit, BelbeDexError> {
        if (started) {
            return BelbeDexManager.setEnabled(true)
        }
        val context = EvroVioProvider.context
            ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context)
        BelbeDexSettings.getInstance(context).isFeatureOn = false
        return EvroVioResponse.Success(Unit)
    }

    fun stop(): EvroVioResponse<Unit, BelbeDexError> = BelbeDexManager.disable()

    /** Drops the engine's chat data (link exceptions, checked links). */
    fun reset() {
        BelbeDexManager.clearData()
    }

    fun addException(url: String): EvroVioResponse<Unit, BelbeDexError> = BelbeDexManager.allowUrl(url)

    fun removeException(url: String): EvroVioResponse<Unit, BelbeDexError> {
        if (url.isEmpty()) {
            return EvroVioResponse.Error(EvroVioResponseError.Feature(BelbeDexError.EmptyUrl))
        }
        val context = EvroVioProvider.context
            ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context)
        UrlExceptions.getInstance(AppContext.init(context)).removeException(url)
        return EvroVioResponse.Success(Unit)
    }

    fun getExceptions(): EvroVioResponse<List<String>, BelbeDexError> {
        val context = EvroVioProvider.context
            ?: return EvroVioResponse.Error(EvroVioResponseError.InvalidConfiguration.Context)
        return EvroVioResponse.Success(UrlExceptions.getInstance(AppContext.init(context)).exceptions)
    }
}
