/*
 * Holds the string fields of one keep-alive report, posted once per app id.
 */
package com.lantavia.karma.keepalive

data class ProductKeepAliveEvent(val extraKarma:Map<String,String>)
