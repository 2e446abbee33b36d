package app.di2

import android.app.Application
import android.app.Notification
import app.config.NotificationProvider
import app.config.PartnerConfiguration
import app.config.SdkConfiguration
import com.velvivia.vpnsdk.data.ActiveUserSessionProto
import com.velvivia.vpnsdk.data.UserAccountProto
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The VPN SDK's session store: a session stored by an older version (account type = the stored
 * account state) is migrated into the current store with the API's account status code, and the
 * legacy store is cleared.
 */
@RunWith(RobolectricTestRunner::class)
class VpnDataStoreModuleTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    private val notification = NotificationProvider(1, Notification())
    private val sdkConfiguration = SdkConfiguration(PartnerConfiguration("partner", "key", "", null), notification, notification)

    @Test
    fun aLegacySessionIsMigratedWithItsAccountStatusCode() {
        val legacy = File(app.filesDir, "datastore/vpnSdk.activeUserSession.pb")
        legacy.parentFile!!.mkdirs()
        legacy.outputStream().use {
            ActiveUserSessionProto.newBuilder().setAccessToken("old-token")
                .setUserAccount(UserAccountProto.newBuilder().setEmail("ana@example.com").setAccountType(5))
                .build().writeTo(it)
        }
        val store = VpnDataStoreModule(app, sdkConfiguration).provideActiveUserSessionStore(app)
        val session = runBlocking { store.data.first() }
        assertEquals("old-token", session.accessToken)
        assertEquals("ana@example.com", session.userAccount.email)
        // stored PENDING (ordinal 5) is read as an active account: status code 1
        assertEquals(1, session.userAccount.accountType)
        assertEquals(0L, legacy.length())
    }
}
