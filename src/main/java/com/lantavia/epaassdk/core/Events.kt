/*
 * Declares an empty open class with no members, left open so other classes can extend it.
 */
package com.lantavia.epaassdk.core

open class Events
