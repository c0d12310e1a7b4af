/*
 * Renders bytes as compact upper-case hex; the 0xFF mask makes a byte of -1 print as FF.
 */
package ru.pelrira.karatopto.util

object HexDump {
    /**
     * Two upper-case hex digits a byte, with no separators: {0x11, 0x03} gives "1103".
     */
    fun toHexString(bytes: ByteArray): String =
        bytes.joinToString("") { String.format("%02X", it.toInt() and 0xFF) }
}
