package app.bridge

import com.lantavia.epaassdk.core.EvroVioError

/**
 * The error type of login and logout responses: any SDK error may end a login.
 */
typealias BDEvrovioError = EvroVioError
