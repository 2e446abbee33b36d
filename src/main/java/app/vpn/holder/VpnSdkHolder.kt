package app.vpn.holder

import android.app.Application
import app.config.SdkConfiguration
import app.di2.VpnDataStoreModule
import app.di2.VpnFeatureModule
import app.vpn.di.DaggerVpnComponent
import app.vpn.di.VpnSdkInjector

/**
 * Keeps the VPN SDK's application and configuration and the injector (the engine's dependency
 * graph, built from them) that fills a VpnSdk with the account, connection and state services.
 */
object VpnSdkHolder {

    var application: Application? = null
        private set

    var configuration: SdkConfiguration? = null
        private set

    private var injector: VpnSdkInjector? = null

    fun setup(application: Application, sdkConfiguration: SdkConfiguration) {
        this.application = application
        this.configuration = sdkConfiguration
        injector = DaggerVpnComponent.builder()
            .apiModule(VpnFeatureModule(application, sdkConfiguration))
            .appModule(VpnDataStoreModule(application, sdkConfiguration))
            .build()
    }

    fun injector(): VpnSdkInjector? = injector
}
