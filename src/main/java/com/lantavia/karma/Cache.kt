/*
 * Holds one internal compile-time constant, the unique work name "sync".
 */
package com.lantavia.karma

internal object Cache {
    const val uniqueWorkName = "sync"
}
