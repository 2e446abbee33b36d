package app.stream

import java.io.Closeable
import java.io.Flushable
import java.io.IOException
import okio.Buffer
import okio.Timeout

/**
 * Extends Closeable and Flushable so a sink can be closed by `use {}` and flushed wherever a
 * generic Flushable is accepted.
 */
interface DataSink : Closeable, Flushable {

    /**
     * Writes [byteCount] bytes from [source] to this sink.
     */
    @Throws(IOException::class)
    fun write(source: Buffer, byteCount: Long)

    /**
     * Pushes all buffered bytes to their final destination.
     */
    @Throws(IOException::class)
    override fun flush()

    /**
     * Returns the timeout for this sink.
     */
    fun timeout(): Timeout

    /**
     * Releases the resources held by this sink.
     */
    @Throws(IOException::class)
    override fun close()
}
