/*
 * Three states; updateFeatures adds app ids on ACTIVE and removes them otherwise.
 */
package com.lantavia.epaassdk.cloudcomm

enum class SubscriptionStatus {
    ACTIVE,
    NOT_ACTIVE,
    NO_SLOTS
}
