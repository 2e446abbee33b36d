/*
 * A process-wide registry that passes changes to a user's name, email and image URL on to
 * registered observers. All three methods lock on the object, so registration cannot change while
 * a notification loop runs. Observers are called on the notifying thread in registration order,
 * and the set stores each observer once.
 */
package user.observers

import java.util.LinkedHashSet

object UserInfoNotifier {

    fun interface UserInfoObserver {
        fun onUserInfoChanged(newName: String?, newEmail: String?, newImageUrl: String?)
    }

    private var observers: MutableSet<UserInfoObserver> = LinkedHashSet()

    @JvmStatic
    fun notifyUserInfoChanged(
        newName: String?,
        newEmail: String?,
        newImageUrl: String?
    ) {
        synchronized(this) {
            for (obs in observers) {
                obs.onUserInfoChanged(newName, newEmail, newImageUrl)
            }
        }
    }

    @Synchronized
    fun addObserver(obs: UserInfoObserver) {
        if (!observers.contains(obs)) {
            observers.add(obs)
        }
    }

    @Synchronized
    fun removeObserver(obs: UserInfoObserver) {
        if (observers.contains(obs)) {
            observers.remove(obs)
        }
    }
}
