package app.config

/**
 * Holds the app id the antimalware commands run for; CommandsHandler stores it when it initialises
 * the scanner and reads it to know whether that initialisation already happened with an id.
 */
object AppIdHolder {
    @Volatile
    private var appId: String? = null

    @JvmStatic
    fun setAppId(appId: String?) {
        this.appId = appId
    }

    @JvmStatic
    fun getAppId(): String? = appId
}
