/*
 * Pairs an integer error code with an optional Intent.
 */
package app.core

import android.content.Intent

data class IdsResult(
    val errCode: Int,
    val intent : Intent?
)
