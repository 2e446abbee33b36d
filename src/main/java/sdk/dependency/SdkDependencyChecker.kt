package sdk.dependency

import com.lantavia.evrovio.model.dependencies.SdkDependencyType

/**
 * Check if a certain sdk dependency is supported or not
 */
internal interface SdkDependencyChecker {

    /**
     * Check if a certain sdk dependency is supported
     *
     * @param sdkDependencyType - the required sdk dependency
     * @return - true if the sdk dependency is supported, false otherwise
     */
    fun isSupported(sdkDependencyType: SdkDependencyType): Boolean
}
