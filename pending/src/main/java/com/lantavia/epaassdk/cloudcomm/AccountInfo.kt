package com.lantavia.epaassdk.cloudcomm

import o8.c_2

/**
 * Every field may be null, and the annotations fix the serialized names.
 */
public data class AccountInfo(
    @c_2("name") val name: String?,
    @c_2("email") val email: String?,
    @c_2("profileIconUrl") val profileIconUrl: String?
)
