/*
 * Pairs a tag string with a WorkSpec id, both non-null and read-only.
 */
package app.work.storage

class TagAndWorkSpecId(val tag: String, val workSpecId: String)
