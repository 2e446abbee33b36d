package cloud.dralafen;

public class CacheEntry {
	public final String pkg;
	public final String md5;
	public final String dexMd5;
	public final String[] certs;
	public final int status;
	public final long time;
	public final long ttl;

	private boolean used = false;

	public CacheEntry(String pkg, String md5, String dexMd5, String[] certs, int status, long time, long ttl) {
		this.pkg = pkg;
		this.md5 = md5;
		this.dexMd5 = dexMd5;
		this.certs = certs;
		this.status = status;
		this.time = time;
		this.ttl = ttl;
	}

	/**
	 * A ttl of 0 or less never expires. Times are in seconds.
	 */
	public boolean isExpired() {
		long now = System.currentTimeMillis()/1000;
		return ((ttl > 0) && (time + ttl < now));
	}

	/* Check if entry needs to be refreshed. */
	public boolean needsRefresh() {
		// -1 always needs a refresh; -2 needs one only after it expires.
		return (status == -1) || ((status == -2) && isExpired());
	}

	public boolean isPlaceholder() {
		return (status == 0 && ttl == 0);
	}

	public boolean isValid() {
		return ((ttl > 0) && !isExpired());
	}

	/*
        returns the previous flag; the flag is then set when the entry is no longer valid
     */
	public boolean checkAndMarkUsed() {
		boolean alreadyUsed = used;
		used = (!isValid());

		return alreadyUsed; // return previous value
	}
}
