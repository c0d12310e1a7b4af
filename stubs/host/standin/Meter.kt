/*
 * Stand-in for a Karat-306/307/308 heat meter behind an RS-485 USB adapter (a device, not
 * rebuilt): it answers the frames of shared/karat306-protocol.md from its own data, read from a
 * text file (meter-default.txt beside this file shows the format). Like the adapter, it first
 * echoes every request on the line; it answers nothing to a frame for another address or with a
 * bad CRC.
 */
package standin

import android.content.Context
import android.hardware.usb.UsbDevice
import com.felhr.usbserial.UsbSerialDevice
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime

class Meter(file: File) {
    private var address = 1
    private var id = 0
    private var serial = 0L
    /**
     * Unlike a real meter's clock, this one never runs: every clock read gives the time from the
     * file, or the moment this object was built if the file names none.
     */
    private var clock = LocalDateTime.now()
    private var config = ByteArray(16)
    private val units = HashMap<Int, Int>()
    private val archives = HashMap<Int, MutableList<ByteArray>>()
    private val pointers = HashMap<Int, Int>()

    init {
        for (raw in file.readLines()) {
            val f = raw.substringBefore('#').trim().split(Regex("\\s+"))
            when (f[0]) {
                "address" -> address = f[1].toInt()
                "id" -> id = Integer.decode(f[1])
                "serial" -> serial = f[1].toLong()
                "clock" -> clock = LocalDateTime.parse(f[1] + "T" + f[2])
                "config" -> config = hex(f.drop(1).joinToString(""))
                "unit" -> units[f[1].toInt()] = Integer.decode(f[2])
                "arch" -> {
                    val date = LocalDate.parse(f[2])
                    val record = byteArrayOf(date.dayOfMonth.toByte(), date.monthValue.toByte(),
                        (date.year - 2000).toByte(), f[3].toByte()) + hex(f.drop(4).joinToString(""))
                    require(record.size == 16) { "an archive record has 12 value bytes: $raw" }
                    archives.getOrPut(f[1].toInt()) { mutableListOf() }.add(record)
                }
            }
        }
    }

    /** What the line carries back for one write: the adapter's echo, then the meter's answer. */
    @Synchronized
    fun exchange(sent: ByteArray): ByteArray = sent + (answer(sent) ?: ByteArray(0))

    /**
     * The answer is made within the caller's write, so it waits on the line at once, without the
     * transfer and reply time a real adapter and meter take.
     */
    private fun answer(q: ByteArray): ByteArray? {
        if (q.size != 8 || crc(q, 6) != u16le(q, 6) || q[0].toInt() and 0xFF != address) return null
        val function = q[1].toInt() and 0xFF
        val reg = u16(q, 2)
        val value = u16(q, 4)
        val type = reg and 0xFF
        if (function == 0x06 && reg shr 8 == 0x02) {
            val records = archives[type].orEmpty()
            val target = (2000 + (value shr 9)) * 10000 + (value shr 5 and 0x0F) * 100 + (value and 0x1F)
            val first = records.indexOfFirst { date(it) >= target }
            pointers[type] = if (first < 0) records.size else first
            return frame(q.copyOf(6))
        }
        if (function != 0x03) return refusal(function)
        val data = when {
            reg == 0x0000 && value == 1 -> be(id.toLong(), 2)
            reg == 0x0001 && value == 2 -> be(serial, 4)
            reg == 0x0003 && value == 3 -> with(clock) {
                byteArrayOf(second.toByte(), minute.toByte(), hour.toByte(), dayOfMonth.toByte(),
                    monthValue.toByte(), (year - 2000).toByte())
            }
            reg == 0x0010 && value == 8 -> config
            reg shr 8 == 0x01 && value == 1 && units.containsKey(type) -> be(units[type]!!.toLong(), 2)
            (reg shr 8 == 0x03 || reg shr 8 == 0x04) && value == 8 -> {
                val records = archives[type].orEmpty()
                var at = pointers[type] ?: 0
                if (reg shr 8 == 0x04) at = minOf(at + 1, records.size)
                pointers[type] = at
                records.getOrNull(at) ?: ByteArray(16) { 0xFF.toByte() }
            }
            else -> return refusal(function)
        }
        return frame(byteArrayOf(address.toByte(), 0x03, data.size.toByte()) + data)
    }

    private fun refusal(function: Int) = frame(byteArrayOf(address.toByte(), (function or 0x80).toByte(), 0x02))

    /** Puts this meter's adapter on the phone's USB, as plugging it in does. */
    fun attach(context: Context): UsbDevice {
        val device = Phone.plugIn(context, "/dev/bus/usb/001/002", 0x0403, "FTDI", "RS-485")
        UsbSerialDevice.lines[device.deviceName] = ::exchange
        return device
    }

    companion object {
        fun crc(p: ByteArray, n: Int): Int {
            var crc = 0xFFFF
            for (i in 0 until n) {
                crc = crc xor (p[i].toInt() and 0xFF)
                repeat(8) { crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1 }
            }
            return crc
        }

        fun frame(body: ByteArray): ByteArray {
            val crc = crc(body, body.size)
            return body + byteArrayOf(crc.toByte(), (crc shr 8).toByte())
        }

        private fun u16(p: ByteArray, i: Int) = (p[i].toInt() and 0xFF shl 8) or (p[i + 1].toInt() and 0xFF)
        private fun u16le(p: ByteArray, i: Int) = (p[i + 1].toInt() and 0xFF shl 8) or (p[i].toInt() and 0xFF)
        private fun be(v: Long, n: Int) = ByteArray(n) { (v shr (8 * (n - 1 - it))).toByte() }
        private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        private fun date(r: ByteArray) = (2000 + r[2]) * 10000 + r[1] * 100 + r[0]
    }
}
