package sdk

import app.platform.Logger
import app.platform.PluginTag
import app.res.SdkArtifacts

/**
 * Provides information about the integrated public SDKs.
 */
object SdkDependencies {

    /**
     * Provides a list of public SDKs dependencies.
     *
     * @return A list of the non-empty public SDK names.
     */
    fun getSdksDependencies(): List<String> {
        val sdkDependencies = SdkArtifacts.DEPENDENCIES
        Logger.info(PluginTag.getTag() + " getSdksDependencies", "Build Config SDKs dependencies array: " + sdkDependencies.contentToString())
        // Blank entries in the build-time array are dropped. Their order is kept.
        val sdkDependenciesList = sdkDependencies.toList().filter { !it.isNullOrEmpty() }
        Logger.info(PluginTag.getTag() + " getSdksDependencies", "SDKs dependencies names: $sdkDependenciesList")
        return sdkDependenciesList
    }
}
