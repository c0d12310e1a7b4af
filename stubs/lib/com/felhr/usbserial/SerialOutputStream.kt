/* Stand-in for the UsbSerial library's SerialOutputStream (com.felhr.usbserial): hands each write to the line. */
package com.felhr.usbserial

/**
 * Not a java.io.OutputStream as in the library, and writes reach the line at once, with no
 * timeout.
 */
class SerialOutputStream(private val line: (ByteArray) -> Unit) {
    fun write(bytes: ByteArray) = line(bytes.copyOf())
}
