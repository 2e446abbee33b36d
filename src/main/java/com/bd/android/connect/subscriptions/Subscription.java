/*
 * Holds a subscription record deserialized by Gson from JSON and derives display values from it.
 * Unset numeric fields keep Integer.MIN_VALUE as a marker, and the derived getters treat
 * Integer.MAX_VALUE as an open-ended term. Subscription version 4 reads its device limit and end
 * from slots and end_date; earlier versions read them from devices and expiry. updateFrom copies
 * freshly parsed values over this instance under the same lock that every getter holds.
 */
package com.bd.android.connect.subscriptions;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeUtils;

import app.storage.BdUtils;

import com.bd.android.connect.JsonUtil;
import com.google.gson.annotations.SerializedName;

class Subscription {

	@SerializedName("app_id")
	private String appId = null;

	@SerializedName("type")
	private String type = null;

	@SerializedName("bundle_id")
	private String bundleId = null;

	@SerializedName("plan_name")
	private String planName = null;

	@SerializedName("bundle_friendly_name")
	private String bundleFriendlyName = null;

	@SerializedName("commercial_id")
	private String commercialId = null;

	/**
	 * Measured in seconds; getValidityDays converts it to whole days.
	 */
	@SerializedName("validity")
	private long validity = Integer.MIN_VALUE;

	@SerializedName("app_params")
	private AppParams2 appParams = null;

	@SerializedName("metadata")
	private Metadata metadata = null;

	/**
	 * Seconds since the epoch, compared against server_time.
	 */
	@SerializedName("expiry")
	private long expiry = Integer.MIN_VALUE;

	@SerializedName("last_update")
	private long lastUpdate = Integer.MIN_VALUE;

	@SerializedName("life_cycle")
	private String lifeCycle = null;

	@SerializedName("devices")
	private int devices = Integer.MIN_VALUE;

	@SerializedName("active_devices")
	private int activeDevices = Integer.MIN_VALUE;

	@SerializedName("server_time")
	private long serverTime = Integer.MIN_VALUE;

	@SerializedName("status")
	private int status = Integer.MIN_VALUE;

	@SerializedName("service_id")
	private String serviceId = null;

	@SerializedName("countable")
	private int countable = Integer.MIN_VALUE;

	@SerializedName("active_slots")
	private int activeSlots = Integer.MIN_VALUE;

	@SerializedName("slots")
	private int slots = Integer.MIN_VALUE;

	@SerializedName("end_date")
	private long endDate = Integer.MIN_VALUE;

	/**
	 * Defaults to 3 when the JSON omits it; a value of 4 switches to the slot and end-date fields.
	 */
	@SerializedName("subs_version")
	private int subsVersion = 3;

	class AppParams2 {
		@SerializedName("level")
		String level;
		@SerializedName("token")
		String token;
		@SerializedName("features")
		List<String> features;
	}

	class Metadata {
		@SerializedName("auto_renew")
		Boolean autoRenew;
		@SerializedName("billing_cycle")
		int billingCycle;
		@SerializedName("billing_date")
		long billingDate;
		@SerializedName("platform_name")
		String platformName;
	}
	/**
	 * Assigns references, so the nested AppParams2 and Metadata objects are shared with source,
	 * not copied.
	 */
	private  synchronized void copyFrom(Subscription source) {

		this.bundleId = source.bundleId;
		this.planName = source.planName;
		this.bundleFriendlyName = source.bundleFriendlyName;
		this.commercialId = source.commercialId;
		this.devices = source.devices;
		this.activeDevices = source.activeDevices;
		this.expiry = source.expiry;
		this.serverTime = source.serverTime;
		this.lastUpdate = source.lastUpdate;
		this.lifeCycle = source.lifeCycle;
		this.status = source.status;
		this.type = source.type;
		this.appParams = source.appParams;
		this.metadata = source.metadata;
		this.appId = source.appId;
		this.validity = source.validity;
		this.serviceId = source.serviceId;
		this.countable = source.countable;
		this.activeSlots = source.activeSlots;
		this.slots = source.slots;
		this.endDate = source.endDate;
		this.subsVersion = source.subsVersion;
	}

	synchronized int getActiveSlots() {
		return activeSlots;
	}

	synchronized AppParams2 getAppParams() {
		return appParams;
	}

	synchronized String getBundleFriendlyName() {
		return bundleFriendlyName;
	}

	synchronized String getBundleId() {
		return bundleId;
	}

	synchronized String getCommercialId() {
		return commercialId;
	}

	synchronized int getCountable() {
		return countable;
	}

	public synchronized int getRemainingDays() {
		// MIN_VALUE marks an unset expiry, MAX_VALUE an open-ended one; both are returned as is
		if (getExpiryTime() == Integer.MIN_VALUE || getExpiryTime() == Integer.MAX_VALUE )return (int) getExpiryTime();

		// For example, an expiry 1.5 days after the server time gives 129600000 ms / 86400000 =
		// 1.5, which rounds up to 2. Half a day past expiry gives -0.5, which ceil turns into 0.
		long expiryMillis =TimeUnit.SECONDS.toMillis(getExpiryTime());
		// Debug builds measure against the local clock instead of the server time
		long currentTimeInMillis = BdUtils.isDebugEnabled() ? DateTimeUtils.currentTimeMillis() : TimeUnit.SECONDS.toMillis(getServerTime());
		
		// A zero expiry, or a zero server time outside debug builds, is treated as unknown.
		if (expiryMillis == 0 || currentTimeInMillis == 0)
			return Integer.MIN_VALUE;

		float diffDays = (float) (expiryMillis - currentTimeInMillis ) / TimeUnit.DAYS.toMillis(1);

		return (int)Math.ceil(diffDays);
	}

	synchronized int getValidityDays() {
		// Rounds partial days up: 86401 seconds gives 1.00001 days, reported as 2.
		float days =  (float) (TimeUnit.SECONDS.toMillis(getValidity())) / (float) (TimeUnit.DAYS.toMillis(1));

		return (int)Math.ceil(days);
	}

	public synchronized int getDeviceLimit() {
		if (getSubsVersion() == 4)
			return getSlots();

		return this.devices;
	}

	public synchronized long getEndDate() {
		// Caches its result in endDate. An auto-renewing plan takes the billing date; otherwise a
		// recurrent life cycle becomes Integer.MAX_VALUE. Later calls return the stored value.
		if (endDate == Integer.MIN_VALUE && metadata != null &&  metadata.autoRenew != null && metadata.autoRenew)
			endDate = metadata.billingDate;

		if (endDate == Integer.MIN_VALUE && "recurrent".equals(getLifeCycle()))
			endDate = Integer.MAX_VALUE;

		return endDate;
	}

	synchronized long getExpiryTime() {
		if (getSubsVersion() == 4)
			return getEndDate();

		// Stores MAX_VALUE back into expiry, so getRemainingDays returns it unchanged for a
		// recurrent plan with no expiry.
		if (expiry == Integer.MIN_VALUE && "recurrent".equals(getLifeCycle()))
			expiry = Integer.MAX_VALUE;

		return this.expiry;
	}

	public synchronized List<String> getFeatures() {
		if (appParams == null) {
			return null;
		}
		return appParams.features;
	}

	synchronized long getLastUpdate() {
		return lastUpdate;
	}

	public synchronized String getLifeCycle() {
		return lifeCycle;
	}

	synchronized int getStatus() {
		return status;
	}

	synchronized Metadata getMetadata() {
		return metadata;
	}

	synchronized String getPlanName() {
		return planName;
	}

	synchronized long getServerTime() {
		return serverTime;
	}

	public synchronized String getServiceId() {
		return serviceId;
	}

	public synchronized int getSlots() {
		return slots;
	}

	public synchronized int getSubsVersion() {
		return subsVersion;
	}

	public synchronized String getType() {
		return type;
	}

	public synchronized long getValidity() {
		return validity;
	}

	public Subscription updateFrom(String json){
		// When parsing yields null, a fresh instance is copied in, resetting every field to its
		// default.
		Subscription parsedObject = JsonUtil.fromJson(json,Subscription.class);
		if(parsedObject == null){
			parsedObject = new Subscription();
		}
		copyFrom(parsedObject);
		// Returns this, not the parsed object, so callers keep the same instance.
		return this;
	}



}
