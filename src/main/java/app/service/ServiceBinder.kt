/*
 * Binder that holds its service weakly, so getService returns null before setService is called or
 * once the service is collected.
 */
package app.service

import android.os.Binder
import java.lang.ref.WeakReference

internal class ServiceBinder<T> : Binder() {

    private var service: WeakReference<T?>? = null

    fun setService(service: T) {
        this.service = WeakReference(service)
    }

    fun getService(): T? = service?.get()
}
