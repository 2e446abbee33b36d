/*
 * Tracks user profiles by their UserHandle hash codes and reports each one that appears or
 * disappears. The known hashes live in memory and are saved as a string set under
 * LAMBADA_USER_HASHES_KEY through the SharedPrefsSensor base; a passive update reloads them first.
 * A running update then compares the detected profiles with the known set, sends a levelHigh event
 * for each new hash and a levelMax event for each vanished hash, and saves the set when anything
 * changed.
 */
package app.monitor;

import android.os.UserHandle;
import android.os.UserManager;

import reporting.ErrorReporter;
import app.platform.Logger;
import app.lambada.control.LambadaKeywords;
import event.Event2;
import event.EventKey;
import event.EventType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class UserProfileSensor extends SharedPrefsSensor {

    private static final String tag = Logger.getInstance().getTagForClass(UserProfileSensor.class);
    private static UserProfileSensor instance;
    private Set<Integer> userProfileHashes = new HashSet<>();

    public static synchronized UserProfileSensor getInstance() {
        if (instance == null) {
            instance = new UserProfileSensor();
        }
        return instance;
    }

    private UserProfileSensor() {
        super(
                new HashSet<>(Arrays.asList(EventType.LMB_PERM_USER_PROFILE)),
                "LAMBADA_USER_HASHES_KEY"
        );
    }

    @Override
    protected void update(boolean passive) {
        if (passive) {
            // Stored strings are added to the in-memory set rather than replacing it, and each
            // must parse as an int.
            Set<String> userProfileStrings = getPrefs().getStringSet("LAMBADA_USER_HASHES_KEY", new HashSet<>());

            if (userProfileStrings != null) {
                for (String userProfileString : userProfileStrings) {
                    userProfileHashes.add(Integer.parseInt(userProfileString));
                }
            }
        }

        if (isRunning()) {
            UserManager userManager = getContext().getUserManager();
            List<UserHandle> detectedUserProfiles = userManager.getUserProfiles();

            // A null or empty profile list is reported as an error and the update stops without
            // touching the known set, so a failed query cannot mark every profile as removed.
            if (detectedUserProfiles == null || detectedUserProfiles.size() == 0) {
                Logger.getInstance().d(UserProfileSensor.tag, "User list was null");
                ErrorReporter.getInstance().report(new Exception("User list was null"));
                return;
            }

            List<Integer> detectedUserProfileHashes = new ArrayList<>();

            for (UserHandle profile : detectedUserProfiles) {
                detectedUserProfileHashes.add(profile.hashCode());
            }

            boolean profileAdded = false;

            // Each new hash is added right after its event, so a hash detected twice yields one
            // event.
            for (Integer detectedUserProfileHash : detectedUserProfileHashes) {
                // If the sensor stops mid-update, the method returns at once and skips saving, so
                // changes already made in memory are not persisted.
                if (!isRunning()) {
                    return;
                }

                if (!userProfileHashes.contains(detectedUserProfileHash)) {
                    sendEvent(
                            new Event2(EventType.LMB_PERM_USER_PROFILE, passive)
                                    .put2(EventKey.INTEGER_ACTION, LambadaKeywords.levelHigh)
                                    .put2(EventKey.INTEGER_USER_PROFILE_HASH, detectedUserProfileHash)
                    );

                    userProfileHashes.add(detectedUserProfileHash);
                    profileAdded = true;
                }
            }

            boolean profileRemoved = false;

            // Removal goes through the iterator so the set can shrink while being walked. Example:
            // known {10, 20} and detected {20, 30}: 30 gets a levelHigh event and is added, 10
            // gets a levelMax event and is removed, and {"20", "30"} is saved.
            Iterator<Integer> userProfileIterator = userProfileHashes.iterator();

            while (userProfileIterator.hasNext()) {
                if (!isRunning()) {
                    return;
                }

                Integer knownUserProfileHash = userProfileIterator.next();

                if (!detectedUserProfileHashes.contains(knownUserProfileHash)) {
                    sendEvent(
                            new Event2(EventType.LMB_PERM_USER_PROFILE, passive)
                                    .put2(EventKey.INTEGER_ACTION, LambadaKeywords.levelMax)
                                    .put2(EventKey.INTEGER_USER_PROFILE_HASH, knownUserProfileHash)
                    );

                    userProfileIterator.remove();
                    profileRemoved = true;
                }
            }

            // Nothing is written when the detected profiles matched the known set.
            if (profileAdded || profileRemoved) {
                Set<String> userProfileHashesSet = new HashSet<>();

                for (Integer userProfileHash : userProfileHashes) {
                    userProfileHashesSet.add(Integer.toString(userProfileHash));
                }

                savePref(userProfileHashesSet);
            }
        }
    }
}
