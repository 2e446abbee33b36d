/*
 * Holds one profile's settings in mutable fields with getters and setters. Package and tag lists
 * are stored as single space-delimited strings. Their list and set views split on whitespace, and
 * the list and set setters join back with single spaces. Identity comes from a random UUID created
 * per instance; equals and hashCode use it, and fall back to the timestamp only when a UUID is
 * null. clone makes a shallow copy, so a clone keeps the UUID and is equal to its source.
 */
package app.profile;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import ipsec.IkeAuthType;

public class ProfileConfig implements Cloneable {

    /**
     * Each mode carries an integer code, which setSelectionModeFromCode uses to turn a stored
     * number back into a mode.
     */
    public enum AppSelectionMode {
        SELECTED_APPS_DISABLE(0),
        SELECTED_APPS_EXCLUDE(1),
        SELECTED_APPS_ONLY(2);

        AppSelectionMode(int initValue){
            value = initValue;
        }

        private Integer value;

        public Integer getValue() { return value; }

    }

    /**
     * A fresh random value per instance, so two separately built configs are unequal unless
     * setUuid gives them the same UUID.
     */
    private UUID uuid = UUID.randomUUID();

    private String serverId;

    private String dataPath;

    private String label;

    private String tag;
    private String alias;
    private String description;

    private String category;

    /**
     * Stays -1 until setTimestamp is called. It matters to equals and hashCode only when a UUID is
     * null.
     */
    private long timestamp = -1;

    // Space delimited list
    private String packageList;

    private String sourceUrl;

    private String endpoint;

    // Space delimited list
    private String tags;

    /**
     * Left null until set; getFlags reports null as 0.
     */
    private Integer flags;

    private String proxyHost;

    private String checksum;

    private String signature;

    private Integer sequence;
    private Integer minVersion;
    private Integer maxVersion;

    private Integer priority;

    /**
     * Disable mode is also what setSelectionModeFromCode falls back to for an unmatched code.
     */
    private AppSelectionMode selectionMode = ProfileConfig.AppSelectionMode.SELECTED_APPS_DISABLE;

    private IkeAuthType policy;

    /**
     * Returns a new sorted set split on runs of whitespace, so duplicates collapse and order is
     * alphabetical; null or empty tags give an empty set. Changing the returned set does not
     * change the tags field.
     */
    public SortedSet<String> getTagSet() {
        TreeSet<String> strings = new TreeSet<>();
        if (!TextUtils.isEmpty(this.tags))
            strings.addAll(Arrays.asList(this.tags.split("\\s+")));
        return strings;
    }

    public Integer getPriority() {
        return priority;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getDataPath() {
        return dataPath;
    }


    public String getSignature() {
        return signature;
    }


    public IkeAuthType getPolicy() {
        return policy;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setPackageList(String packageList) {
        this.packageList = packageList;
    }

    public void setPackageList(List<String> list) {
        // An empty list stores null rather than an empty string, and getPackageEntries then
        // returns an empty list.
        this.packageList = list.size() > 0 ? TextUtils.join(" ", list) : null;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    public void setAlias(String alias) { this.alias = alias; }

    public void setDescription(String description) { this.description = description; }

    public void setCategory(String category) { this.category = category; }

    public void setMinVersion(Integer minVersion) { this.minVersion = minVersion; }

    public void setSequence(Integer sequence) { this.sequence = sequence; }

    public void setLabel(String label) { this.label = label; }

    public void setChecksum(String checksum) { this.checksum = checksum; }

    public void setMaxVersion(Integer maxVersion) { this.maxVersion = maxVersion; }

    public void setSourceUrl(String sourceUrl) { this.sourceUrl = sourceUrl; }

    @Override
    public ProfileConfig clone() {
        try {
            // A shallow copy: fields are shared, the UUID included, so the clone equals the
            // original until one of them gets a new UUID.
            return (ProfileConfig) super.clone();
        } catch(CloneNotSupportedException cnse) {
            throw new AssertionError();
        }
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getTag() {
        return tag;
    }

    public void setTagSet(final SortedSet<String> tags) {
        // Joined in the set's order, so {"b", "a"} in a TreeSet is stored as "a b". An empty set
        // stores null.
        this.tags = tags.size() > 0 ? TextUtils.join(" ", tags) : null;
    }

    public String getServerId() {
        return serverId;
    }

    public void setSelectionMode(AppSelectionMode mode) {
        this.selectionMode = mode;
    }

    /**
     * Compare equality of a profile config instance with another, only.
     * If both have a UUID, and both UUID are the same, then the profileConfigs are the same (and only if)
     * else they are equals if they have the same timestamp.
     */
    @Override
    public boolean equals(final Object other){
        if(other != null && other instanceof ProfileConfig){
            final ProfileConfig profileConfig = (ProfileConfig)other;
            // The UUIDs decide only when both are non-null. If either is null, timestamps decide,
            // so two configs with null UUIDs and the default -1 timestamp are equal.
            if(this.uuid != null && profileConfig.getUuid() != null)
                return this.uuid.equals((profileConfig.getUuid()));
            else
                return this.timestamp == profileConfig.getTimestamp();
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Follows equals: the uuid when set, else the timestamp.
        return (uuid != null) ? uuid.hashCode() : Long.valueOf(timestamp).hashCode();
    }

    /**
     * @return Space delimited package list.
     */
    public String getPackageList() {
        return packageList;
    }

    public void setSelectionModeFromCode(Integer code) {
        // Resets to disable mode first, so a null or unknown code such as 7 leaves the mode as
        // disable.
        selectionMode = AppSelectionMode.SELECTED_APPS_DISABLE;
        for(AppSelectionMode key : AppSelectionMode.values()) {
            if(key.value.equals(code)) {
                selectionMode = key;
                break;
            }
        }
    }

    public List<String> getPackageEntries() {
        List<String> packageEntries = new ArrayList<>();
        if (! TextUtils.isEmpty(this.packageList)) {
            // Arrays.asList returns a fixed-size list, unlike the empty ArrayList returned when
            // there are no packages. Callers can add to the result only in the empty case.
            packageEntries = Arrays.asList(this.packageList.split("\\s+"));
        }
        return packageEntries;
    }



    public void setPriority(Integer priority) {
        this.priority = priority;
    }

    public String getEndpoint() {
        return this.endpoint;
    }

    /**
     * Replaces the UUID, which defaults to UUID.randomUUID().
     *
     * @param uuid UUID to replace current UUID.
     */
    public void setUuid(UUID uuid) {
        // Passing null makes equals and hashCode rely on the timestamp instead.
        this.uuid = uuid;
    }

    public String getSummary() {
        return summary;
    }


    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    private String summary;


    public Integer getFlags() {
        // A null flags value reads as 0, so callers never get null here.
        return (flags == null) ? 0 : flags;
    }


    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getProxyHost() {
        return proxyHost;
    }


    public void setPolicy(IkeAuthType policy) {
        this.policy = policy;
    }



    public long getTimestamp() { return timestamp; }


    public String getAlias() { return alias; }


    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public Integer getMinVersion() {
        return minVersion;
    }

    public Integer getSequence() {
        return sequence;
    }

    public String getLabel() {
        return this.label;
    }

    @Override
    public String toString() {
        // Returns null when no label has been set.
        return this.label;
    }


    public String getChecksum() {
        return checksum;
    }



    public Integer getMaxVersion() {
        return maxVersion;
    }


    public String getSourceUrl() {
        return sourceUrl;
    }


    public String getTags() {
        return tags;
    }


    public AppSelectionMode getSelectionMode() {
        return selectionMode;
    }
}
