package app.work.storage

/**
 * Pairs the spec id with its generation, so different generations of the same id stay separate.
 */
fun WorkSpec.toWorkGenerationalId(): AppInfo {
	return AppInfo(id, generation())
}
