package app.util5

import profiles.VpnProfile as ServerProfile
import android.content.Context
import openvpn.ProfileManager

/**
 * Replaces the existing profile with [oldProfile] by [newProfile].
 *
 * This deletes the profile with the ID of [oldProfile] if it exists and then adds the new [newProfile].
 *
 * @param context       the context used to remove the old profile.
 * @param oldProfile    the profile whose stored copy is deleted.
 * @param newProfile    the new profile object.
 */
fun ProfileManager.replaceProfile(
    context: Context,
    oldProfile: ServerProfile,
    newProfile: ServerProfile
) {
    // Looks up by the old profile's ID, so the stored copy is removed even if oldProfile itself
    // differs from it.
    getProfileById(oldProfile.id)?.let {
        removeProfile(context, it)
    }
    // Runs even when no stored profile matched, so replacing also adds.
    addProfile(newProfile)
}
