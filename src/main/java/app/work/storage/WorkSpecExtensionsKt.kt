/*
 * Builds a WorkGenerationalId, imported as AppInfo, from a WorkSpec's id and generation.
 */
package app.work.storage

import androidx.work.impl.model.WorkGenerationalId as AppInfo
import androidx.work.impl.model.WorkSpec

fun WorkSpec.toWorkGenerationalId(): AppInfo {
	return AppInfo(id, generation)
}
