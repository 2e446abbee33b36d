/*
 * Answers whether an SDK dependency type is supported by parsing the strings from SdkDependencies
 * into SdkDependencyType values and checking membership. getSupportedDependencies parses and
 * filters the strings, and isSupported calls it again on every check, so nothing is cached. Both
 * methods log their outcome under the plugin tag.
 */
package sdk.dependency

import app.platform.Logger
import app.platform.PluginTag
import com.lantavia.evrovio.model.dependencies.SdkDependencyType
import sdk.SdkDependencies

internal class DefaultSdkDependencyChecker(
    private val service: SdkDependencies
) : SdkDependencyChecker {
    override fun isSupported(sdkDependencyType: SdkDependencyType): Boolean {
        val supportedDependencies = getSupportedDependencies()
        // An empty supported list gives false; otherwise the result is true when any entry equals
        // the requested type.
        val isSupported =
            supportedDependencies.isNotEmpty() && supportedDependencies.any { sdkDependency ->

                sdkDependency == sdkDependencyType
            }
        Logger.d(
            tag = "${PluginTag.getTag()} isSupportedSdkDependency",
            message = "Sdk dependency: $sdkDependencyType, status: $isSupported"
        )

        return isSupported
    }

    fun getSupportedDependencies(): List<SdkDependencyType> {
        val sdkDependencies = service.getSdksDependencies()
        // Strings that fromString parses to NOT_SUPPORTED are dropped, and the remaining strings
        // are parsed again by map.
        val supportedDependencies = sdkDependencies
            .filter { sdkDependency ->
                SdkDependencyType.fromString(sdkDependency) != SdkDependencyType.NOT_SUPPORTED
            }
            .map { sdkDependency ->
                SdkDependencyType.fromString(sdkDependency)
            }
        Logger.d(
            tag = "${PluginTag.getTag()} SupportedSdks",
            message = "Supported SDKs dependencies: $supportedDependencies"
        )
        return supportedDependencies
    }
}
