/*
 * Callback interface that delivers a single Int result to its implementer.
 */
package app.accounts

interface ResultCallback {
    fun onResult(result: Int)
}
