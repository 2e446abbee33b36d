/*
 * Callback that names the package whose cached verdict was just stored.
 */
package cloud.dralafen;

public interface CacheListener {
	void onEntryChanged(String pkg);
}
