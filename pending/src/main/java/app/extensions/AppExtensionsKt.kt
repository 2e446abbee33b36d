/*
 * Extension on FirebaseDefaults that ignores its receiver and returns the shared AppLog from
 * AppLog.getInstance().
 */
package app.extensions

fun FirebaseDefaults.app(): AppLog {
    return AppLog.getInstance()
}
