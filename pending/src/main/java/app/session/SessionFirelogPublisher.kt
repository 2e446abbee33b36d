/*
 * Publishes session details; the companion fetches its implementation from the default Firebase
 * app's components.
 */
package app.session

import com.google.firebase.Firebase
import com.google.firebase.app

interface SessionFirelogPublisher {
    fun publish(sessionDetails: SessionDetails)

    companion object {
        val publisher: SessionFirelogPublisher
            get() = Firebase.app[SessionFirelogPublisher::class.java]
    }
}
