/*
 * Names the logging tag and two event schemas as file-private constants.
 */
@file:JvmName("KarmaKt")

package com.lantavia.karma

private const val TAG = "ECManager"
private const val CLOUD_GUARDIAN_EVENT = "m_cloud_guardian_report"
private const val DEVICE_DEDUPLICATION_EVENT = "m_router_device_deduplicated"
