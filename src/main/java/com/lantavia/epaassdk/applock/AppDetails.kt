/*
 * Pairs an app's package name with a lock flag; equality and hashing use the exact name only.
 */
package com.lantavia.epaassdk.applock

class AppDetails : Comparable<AppDetails> {
    var packageName: String? = null
    var locked: Boolean = false
    /**
     * Ignores case, so "a.B" and "a.b" compare as 0 yet are unequal; null names throw.
     */
    override fun compareTo(other: AppDetails): Int =
        this.packageName!!.compareTo(other.packageName!!, true)

    override fun equals(other: Any?): Boolean = if (other is AppDetails) {
        other.packageName == this.packageName
    } else
        false

    override fun hashCode(): Int = packageName?.hashCode() ?: 0
}
