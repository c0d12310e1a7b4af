/*
 * Stand-in for the UsbSerial library's SerialInputStream (com.felhr.usbserial): read returns what
 * the line has brought, or 0 once the timeout passes with nothing, as a synchronous read does;
 * after close, -1.
 */
package com.felhr.usbserial

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Unlike the library's class, this is no java.io.InputStream: only a read into a whole array
 * exists.
 */
class SerialInputStream {
    private val chunks = LinkedBlockingQueue<ByteArray>()
    private var pending = ByteArray(0)
    private var timeout = 0
    @Volatile private var closed = false

    fun setTimeout(timeout: Int) {
        this.timeout = timeout
    }

    fun read(buffer: ByteArray): Int {
        if (pending.isEmpty()) {
            if (closed) return -1
            val chunk = if (timeout > 0) chunks.poll(timeout.toLong(), TimeUnit.MILLISECONDS) else chunks.take()
            if (chunk == null || chunk === CLOSED) return if (closed) -1 else 0
            pending = chunk
        }
        val n = minOf(buffer.size, pending.size)
        System.arraycopy(pending, 0, buffer, 0, n)
        pending = pending.copyOfRange(n, pending.size)
        return n
    }

    internal fun received(bytes: ByteArray) {
        if (bytes.isNotEmpty()) chunks.offer(bytes)
    }

    internal fun close() {
        closed = true
        chunks.offer(CLOSED)
    }

    private companion object {
        val CLOSED = ByteArray(0)
    }
}
