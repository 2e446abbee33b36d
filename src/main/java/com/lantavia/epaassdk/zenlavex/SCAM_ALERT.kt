/*
 * Defines the ZenlaVex command and event types. Each nested Events subclass wraps one alert
 * payload. Each nested command subclass fixes T and passes its typed callback up as cmdCallback.
 * This lets code that holds only a SCAM_ALERT<*> report results or errors, as
 * ZenlaVexCommandsDispatcher does when a start fails.
 */
package com.lantavia.epaassdk.zenlavex

import com.lantavia.epaassdk.core.Commands
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.core.Events
import com.lantavia.epaassdk.core.ZenlaVexError

open class SCAM_ALERT<out T>(val cmdCallback: (EvroVioResponse<@UnsafeVariance T, ZenlaVexError>) -> Unit) : Commands() {
    class EVT_ON_SMS_ALERT(val data: SMSAlert) : Events()
    class EVT_ON_NOTIFICATION_ALERT(val alert: NotificationAlert) : Events()
    class EVT_ON_URL_ALERT(val alert: URLAlert) : Events()

    /**
     * Subclasses fix T to the result type, so callers receive a correctly typed EvroVioResponse.
     */
    class CMD_IS_FEATURE_ON(val callback: (enabled: EvroVioResponse<Boolean, ZenlaVexError>) -> Unit) : SCAM_ALERT<Boolean>(callback)
    class CMD_GET_MISSING_PERMISSIONS(val callback: (result: EvroVioResponse<List<ZenlaVexPermission>, ZenlaVexError>) -> Unit) : SCAM_ALERT<List<ZenlaVexPermission>>(callback)
    class CMD_START(val callback: (result: EvroVioResponse<Unit, ZenlaVexError>) -> Unit) : SCAM_ALERT<Unit>(callback)
    class CMD_STOP(val callback: (result: EvroVioResponse<Unit, ZenlaVexError>) -> Unit) : SCAM_ALERT<Unit>(callback)

}
