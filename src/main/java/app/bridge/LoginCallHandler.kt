/*
 * Routes login method calls from Flutter to the LoginManager and returns whether the method name
 * was recognised. Token login, logout and partner login hand the Flutter result to a callback that
 * replies when the service invokes it, while the logged-in check replies at once.
 */
package app.bridge

import antimalware2.LoginManager
import com.lantavia.evrovio.model.method.commands.LoginMethods
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONException

/**
 * User services handler
 *
 * Dispatches the LoginMethods calls to the login service.
 */
internal class LoginCallHandler(private val service: LoginManager) : ThrowingCallHandler {

    @Throws(JSONException::class)
    override fun handleCallOrThrow(call: MethodCall, result: MethodChannel.Result): Boolean {
        when (LoginMethods.fromString(call.method)) {
            // A missing or non-string token, like code or providerId below, is passed as an empty
            // string rather than rejected here.
            LoginMethods.LOGIN -> service.tokenLogin(
                call.argument<Any>("token") as? String ?: "",
                LoginResultCallback(result)
            )
            LoginMethods.LOGOUT -> service.logout(LogoutResultCallback(result))
            LoginMethods.IS_LOGGED_IN -> result.success(service.isLoggedIn())

            LoginMethods.PARTNER_LOGIN -> service.login(
                call.argument<Any>("code") as? String ?: "",
                call.argument<Any>("providerId") as? String ?: "",
                PartnerLoginResultCallback(result)
            )
            LoginMethods.NOT_SUPPORTED -> return false
        }
        return true
    }

}
