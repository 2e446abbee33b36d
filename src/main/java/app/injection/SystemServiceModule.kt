package app.injection

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager

/**
 * The application and the system services the kill switch uses.
 */
class SystemServiceModule(private val context: Context) {

    fun provideApplication(): Application = context.applicationContext as Application

    fun provideContext(): Context = context.applicationContext

    fun provideConnectivityManager(): ConnectivityManager =
        context.getSystemService(ConnectivityManager::class.java)

    fun provideNotificationManager(): NotificationManager =
        context.getSystemService(NotificationManager::class.java)
}
