/*
 * Declares the operations a store of WorkManager WorkSpec records offers: lookups by id, name or
 * tag, listings of enqueued, unfinished, runnable or scheduled work, and insert, delete and
 * per-field updates. Every per-record method is keyed by the WorkSpec id string.
 */
package app.work.storage

import android.annotation.SuppressLint
import androidx.work.Data
import androidx.work.WorkInfo
import androidx.work.impl.model.WorkSpec

/**
 * The lint suppression covers Java callers, while the Kotlin types spell out nullability per
 * method, for example getWorkSpec may return null.
 */
@SuppressLint("UnknownNullness")
interface WorkSpecDao {
	fun getWorkSpec(id: String): WorkSpec?

	fun getAllEnqueued(): List<WorkSpec>

	/**
	 * A name lookup yields IdAndState entries, while a tag lookup yields WorkInfoPojo entries. The
	 * list elements are typed nullable.
	 */
	fun getWorkSpecsByName(name: String): List<WorkSpec.IdAndState?>

	fun getWorkSpecsByTag(tag: String): List<WorkSpec.WorkInfoPojo?>

	fun getWorkSpecIdsByName(name: String): List<String?>?

	fun getWorkSpecIdsByTag(tag: String): List<String?>

	fun insert(workSpec: WorkSpec)

	fun deleteById(id: String)

	fun getUnfinishedWork(): List<WorkSpec?>?

	fun getRunnableWork(maxLimit: Int): List<WorkSpec?>?

	fun getScheduledWork(schedulerLimit: Int): List<WorkSpec?>?

	fun updateState(state: WorkInfo.State?, id: String): Int

	fun setStopReason(id: String, stopReason: Int)

	fun updatePeriodStart(id: String, startTime: Long): Int

	fun getState(id: String): WorkInfo.State?

	fun getAllWork(): List<WorkSpec?>?

	fun getWorkSpecsScheduledAfter(startingAt: Long): List<WorkSpec?>?

	fun hasUnfinishedWork(): Boolean

	fun resetWorkSpec(id: String)

	fun getOutputsById(id: String): List<Data>

	fun setOutput(id: String, output: Data)

	fun setLastEnqueueTime(id: String, enqueueTime: Long)

	fun countUnfinishedWork(): Int

	fun getWorkCount(): Int

	fun update(workSpec: WorkSpec)

	fun getRunAttempts(id: String): Int

	fun getGeneration(id: String): Int

	fun setOverrideGeneration(id: String, overrideGeneration: Int)

	fun getPeriodCount(id: String): Int
}
