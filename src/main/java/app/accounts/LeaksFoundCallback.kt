/*
 * Callback reporting, as one Boolean, whether a leak check found new leaks.
 */
package app.accounts

interface LeaksFoundCallback {
    fun onLeaksChecked(newLeaksFound: Boolean)
}
