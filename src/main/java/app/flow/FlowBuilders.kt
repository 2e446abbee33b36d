/*
 * Extension operators and builders over kotlinx.coroutines flows that collect values into lists,
 * regroup or flatten lists, substitute values on emptiness or failure, take the first value and
 * pair two flows. Each builder collects its upstream lazily, when its own result is collected.
 */
package app.flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flatMapMerge
import kotlinx.coroutines.flow.onEmpty
import kotlinx.coroutines.flow.toCollection
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.flow.zip
import kotlinx.coroutines.withTimeout

/**
 * Emits one list of all values, and nothing at all when the upstream is empty.
 */
fun <T> Flow<T>.asListOrEmpty() = flow<List<T>> {
    val values = mutableListOf<T>()
    toCollection(values)
    if (values.isNotEmpty()) {
        emit(values)
    }
}

// Joins every `count` upstream lists into one list; whatever is left is emitted when the upstream ends.
fun <T> Flow<List<T>>.bufferJoin(count: Int) = flow<List<T>> {
    var values = ArrayList<T>()
    var currentCount = 0

    collect {
        // With count 2 and input [a],[b],[c], this emits [a,b] and then [c] at the end.
        if (++currentCount < count) {
            values.addAll(it)
        } else if (currentCount == count) {
            values.addAll(it)
            emit(values)
            // A fresh list is needed because the emitted one now belongs downstream.
            values = ArrayList()
            currentCount = 0
        }
    }

    if (currentCount > 0) {
        emit(values)
    }
}

// An empty upstream is treated as an error, so block also handles that case.
fun <T> Flow<T>.catchOrEmpty(block: suspend FlowCollector<T>.(cause: Throwable) -> Unit): Flow<T> {
    return onEmpty {
        throw NoSuchElementException()
    }.catch {
        block(it)
    }
}

/**
 * The single Unit is emitted only after block returns without throwing.
 */
fun completableFlow(block: suspend FlowCollector<Unit>.() -> Unit): Flow<Unit> {
    return flow {
        block()
        emit(Unit)
    }
}

fun <T> Flow<T>.firstAsOptional(): Flow<T?> {
    return flow {
        // Upstream collection stops after the first value, and null is emitted when it is empty.
        val value = firstOrNull()
        emit(value)
    }
}

fun <T> Flow<List<T>>.flatten(): Flow<T> {
    // Inner flows are merged concurrently, so upstream order may not be kept.
    return flatMapMerge {
        it.asFlow()
    }
}

fun <T> Flow<T>.list(): Flow<List<T>> = flow {
    val values = toList()
    if (values.isNotEmpty()) {
        emit(values)
    }
}

fun Flow<Unit>.onErrorComplete(): Flow<Unit> {
    // If values were emitted before a failure, another Unit still follows them.
    return onEmpty {
        emit(Unit)
    }.catch {
        emit(Unit)
    }
}

fun <T> Flow<T>.timeoutFirst(timeoutMillis: Long): Flow<T> {
    return flow {
        // Throws when no value arrives in time, and first() throws when the upstream is empty.
        val value = withTimeout(timeoutMillis) {
            first()
        }
        emit(value)
    }
}

fun <T1, T2> Flow<T1>.zipPair(other: Flow<T2>): Flow<Pair<T1, T2>> {
    // Pairs end when the shorter flow ends.
    return zip(other) { t1, t2 ->
        t1 to t2
    }
}
