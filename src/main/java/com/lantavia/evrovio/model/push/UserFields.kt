/*
 * Holds text, an icon and a sound flag, each of which may be null.
 */
package com.lantavia.evrovio.model.push

data class UserFields(val text: String?, val icon: String?, val sound: Boolean?)
