package fentarel

import com.lantavia.epaassdk.wp.IOpenCloseTrafficObserver
import com.lantavia.epaassdk.wp.ITrafficObserver

/**
 * Web protection's traffic-observer switch, implemented by [FentaRelManager]. The defaults let a caller
 * turn the observer off with `configureTrafficObserver(false)`.
 */
interface FentaRelHandler {
    fun configureTrafficObserver(
        enable: Boolean = false,
        featureRequest: Boolean = false,
        productId: String? = null,
        whitelistId: String? = null,
        metadata: String? = null,
        observer: ITrafficObserver? = null,
        openCloseTrafficObserver: IOpenCloseTrafficObserver? = null
    )
}
