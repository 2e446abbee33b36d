package app.res

/**
 * The build's list of the public SDK artifacts packaged with the plugin (the names of
 * SdkDependencyType); the plugin enables the optional handler of each one listed.
 */
object SdkArtifacts {
    @JvmField
    val DEPENDENCIES: Array<String> = arrayOf(
        "privacy-sdk",
        "scam-alert-sdk",
        "chat-protection-sdk",
        "app-anomaly-sdk",
        "ids-sdk",
        "scan-sdk-ml-evrovio-release",
        "antitheft-sdk",
        "app-lock-sdk",
        "pcaas",
        "vpn-sdk",
    )
}
