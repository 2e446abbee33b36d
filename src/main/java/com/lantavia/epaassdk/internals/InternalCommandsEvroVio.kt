/*
 * Groups command classes that carry their parameters plus a result callback, handing that callback
 * to the PCAAS base class. The create command's callback yields a ProfileInfo, the update and
 * logout-report commands' callbacks yield Unit, and all three report failure as PCaaSError.
 */
package com.lantavia.epaassdk.internals

import com.lantavia.epaassdk.cloudcomm.ProfileInfo
import com.lantavia.epaassdk.core.EvroVioResponse
import com.lantavia.epaassdk.pcaas.PCAAS
import com.lantavia.epaassdk.pcaas.PCaaSError

internal object InternalCommandsEvroVio {

    /**
     * Create profile command.
     * @see [com.lantavia.epaassdk.pcaas.PCAAS]
     */

    internal class CMD_PCAAS_CREATE_PROFILE(
        val name: String, val birthdate: Long, val profileImageUrl: String?,
        val callback: (EvroVioResponse<ProfileInfo, PCaaSError>) -> Unit
    ) : PCAAS<ProfileInfo>(callback)

    /**
     * Update profile command.
     * @see [com.lantavia.epaassdk.pcaas.PCAAS]
     */

    internal class CMD_PCAAS_UPDATE_PROFILE(
        val profileId: String,
        val name: String?,
        val birthday: Long?,
        val profileImageUrl: String?,
        val callback: (EvroVioResponse<Unit, PCaaSError>) -> Unit
    ) : PCAAS<Unit>(callback)

    /**
     * Takes no parameters besides its callback, which receives Unit on success.
     */
    class CMD_PCAAS_SEND_LOGOUT_REPORT(val callback: (EvroVioResponse<Unit, PCaaSError>) -> Unit) :
        PCAAS<Unit>(callback)
}
