/*
 * Lazily creates one instance from the first argument passed to getInstance, using double-checked
 * locking; later arguments are ignored.
 */
package app.util3

open class SingletonWithArg<T, A>(creator: (A) -> T) {
    @Volatile
    private var instance: T? = null
    private var creator: ((A) -> T)? = creator

    fun getInstance(arg: A): T {
        return instance ?: synchronized(this) {
            instance ?: creator!!(arg).also {
                instance = it
                creator = null
            }
        }
    }
}
