package app.vpn.holder

import android.app.Application
import app.config.SdkConfiguration
import app.vpn2.VpnSdk

/**
 * Keeps the VPN SDK's application and configuration and the injector that fills a [VpnSdk] with
 * the engine's account, connection and state services.
 */
object VpnSdkHolder {

    fun interface Injector {
        fun inject(vpnSdk: VpnSdk)
    }

    var application: Application? = null
        private set

    var configuration: SdkConfiguration? = null
        private set

    private var injector: Injector? = null

    fun setup(application: Application, sdkConfiguration: SdkConfiguration) {
        this.application = application
        this.configuration = sdkConfiguration
    }

    /** Sets the engine's injector (its dependency graph, built from [configuration]). */
    fun setInjector(injector: Injector?) {
        this.injector = injector
    }

    fun injector(): Injector? = injector
}
