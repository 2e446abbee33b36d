/*
 * Contract for any value that exposes a string error code.
 */
package com.lantavia.evrovio.model.error.mapper

interface ErrorCode {
    val errorCode: String
}
