/*
 * Kinds of device permissions or capabilities that this module names.
 */
package com.lantavia.epaassdk.pcaas

/*
      Types of permissions
     */
    enum class PermissionIdentifier {
        Location,
        VPN,
        Background,
        LocationCapability,
        DeviceAdmin
    }
