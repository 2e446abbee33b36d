package start

import android.app.Application
import android.app.Service
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Android's side of the services the app starts: each is created once, then each later start reaches it. */
class StartedServices(private val app: Application) {
    val services = mutableMapOf<Class<*>, ServiceController<out Service>>()

    fun run() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            services[cls]?.withIntent(intent)?.startCommand(0, 2)
                ?: services.put(cls, Robolectric.buildService(cls, intent).create().startCommand(0, 1))
        }
    }
}
