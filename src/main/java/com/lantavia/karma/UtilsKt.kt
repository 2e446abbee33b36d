/*
 * Supplies shared helpers: the Joda clock, KarmaEvent builders from a name and payload or from a
 * cached Event, and JSON conversion of payloads. Blocks given to ioThread run on one lazily built
 * cached thread pool, then call doneNotifier if it is set; cancelIoExecutor drops that pool so the
 * next ioThread builds another.
 */
@file:JvmName("UtilsKt")

package com.lantavia.karma

import com.lantavia.karma.cache.Event
import com.lantavia.karma.http.request.KarmaEvent
import com.google.gson.GsonBuilder
import org.joda.time.DateTimeUtils
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal fun currentTimeMillis(): Long = DateTimeUtils.currentTimeMillis()

internal fun buildKarmaEvent(name: String, extra: Map<String, Any?>?): KarmaEvent {
    // A null payload falls back to KarmaEvent's default extra.
    return if (extra != null) KarmaEvent(name, extra = extra) else KarmaEvent(name)
}

internal fun buildKarmaEvent(event: Event): KarmaEvent =
    KarmaEvent(event.name, event.time, deserializeMap(event.extra))

private var IO_EXECUTOR: ExecutorService? = null

// Lazily creates the shared executor, checking again under the lock
private val executor: ExecutorService
    get() = IO_EXECUTOR ?: synchronized(EventsRepo::class) {
        IO_EXECUTOR ?: Executors.newCachedThreadPool().also {
            IO_EXECUTOR = it
        }
    }

internal fun <T> T.cancelIoExecutor() {
    // shutdownNow interrupts running blocks and drops queued ones; clearing the field makes the
    // executor getter create a new pool.
    IO_EXECUTOR?.shutdownNow()
    IO_EXECUTOR = null
}

@Volatile
internal var doneNotifier: (() -> Unit)? = null

@Suppress("unused")
internal fun <T> T.ioThread(block: T.() -> Unit): T = apply {
    executor.execute {
        Thread.currentThread().isInterrupted
        block()
        doneNotifier?.invoke()
    }
}

internal inline fun <reified T : Any> deserializeMap(serializedMap: String?): T =
    GsonBuilder().disableHtmlEscaping().create().fromJson(serializedMap, T::class.java)

internal fun serializeMap(map: Map<String, Any>?): String? =
    if (map == null) null else GsonBuilder().disableHtmlEscaping().create().toJson(map)
