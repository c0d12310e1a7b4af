/*
 * Checks Driver's request builders and answer decoders against fixed hex frames, and checks
 * UsbService.clearOut on replies that do or don't begin with the echoed command. Every result
 * carries errno and data, and a refusal has a nonzero errno with null data.
 */
package ru.pelrira.karatopto

import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.pelrira.karatopto.entity.DevCurrentTime
import ru.pelrira.karatopto.services.UsbService
import ru.pelrira.karatopto.util.Driver

/** native-lib's frames (shared/karat306-protocol.md) and UsbService's echo stripping. */
@RunWith(RobolectricTestRunner::class)
class DriverTest {
    private val driver = Driver()

    /**
     * Two hex digits per byte; an empty string gives an empty array.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

    @Test
    fun requestsCarryModbusCrcAndRefuseBadAddresses() {
        // The last two bytes are the Modbus CRC-16, low byte first.
        assertArrayEquals(hex("010300000001840A"), driver.GetDeviceIDCode306(1).data as ByteArray)
        // The last argument picks the frame: 0 builds the 06 write frame, 1 the 03 read frame.
        assertArrayEquals(hex("110602073565EC58"), driver.GetDeviceArchCode306(7, 17, 11, 2026, 5, 0).data as ByteArray)
        assertArrayEquals(hex("110303070008F719"), driver.GetDeviceArchCode306(7, 17, 11, 2026, 5, 1).data as ByteArray)
        // 248 is outside Modbus's 0 to 247 address range.
        val refused = driver.GetDeviceSerNumCode306(248)
        assertNotEquals(0, refused.errno)
        assertNull(refused.data)
    }

    @Test
    fun decodesAnswers() {
        // Data bytes 01 32 are 0x0132, which is 306; the serial bytes 01D31B79 are 30612345.
        assertEquals(306, driver.GetDeviceIDDecode306(17, hex("1103020132F9C2")).data)
        assertEquals("30612345", driver.GetDeviceSerNumDecode306(17, hex("11030401D31B79D0E5")).data)
        // Bytes 1E 0F 0A 01 0C 1A read as second 30, minute 15, hour 10, day 1, month 12, and year
        // 26 + 2000.
        assertEquals(DevCurrentTime(30, 15, 10, 1, 12, 2026),
            driver.GetDeviceDateTimeDecode306(17, hex("1103061E0F0A010C1A6DD9")).data)
    }

    @Test
    fun refusesFaultyAnswers() {
        // In turn: cut short, last CRC byte changed, address 12, function 04, exception code 83,
        // and an empty answer.
        for (answer in listOf("110302", "1103020132F9C3", "1203020132BDC2", "1104020132F8B6", "118302C134", "")) {
            val result = driver.GetDeviceIDDecode306(17, hex(answer))
            assertNotEquals(answer, 0, result.errno)
            assertNull(result.data)
        }
        // the clock needs six data bytes; the ID answer carries two
        assertNotEquals(0, driver.GetDeviceDateTimeDecode306(17, hex("1103020132F9C2")).errno)
    }

    @Test
    fun archiveDecodeSkipsTheAdaptersEcho() {
        val echo = "110303070008F719"
        val record = "110310050B1A1700000000000000000000000086C3"
        val expected = DevCurrentTime(0, 0, 23, 5, 11, 2026)
        assertEquals(expected, driver.GetDeviceArchDecode306(7, 17, hex(echo + record), 1).data)
        assertEquals(expected, driver.GetDeviceArchDecode306(7, 17, hex(record), 1).data)
        // only the echo came back: no answer, no record
        assertNotEquals(0, driver.GetDeviceArchDecode306(7, 17, hex(echo), 1).errno)
        // The bytes are taken as they come: 0xFF gives 255 for hour, day and month, and 0xFF +
        // 2000 gives 2255.
        assertEquals(DevCurrentTime(0, 0, 255, 255, 255, 2255), driver.GetDeviceArchDecode306(7, 17,
            hex(echo + "110310FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF60EA"), 2).data)
        // With 0, the answer to a write repeats the request, here twice, and decodes as success
        // with no data.
        val pointerSet = driver.GetDeviceArchDecode306(7, 17, hex("110602073565EC58110602073565EC58"), 0)
        assertEquals(0, pointerSet.errno)
        assertNull(pointerSet.data)
    }

    @Test
    fun clearOutStripsOnlyTheEcho() {
        val service = UsbService()
        val command = hex("010300000001840A")
        fun reply(s: String) = ByteArrayOutputStream().apply { write(hex(s)) }
        // Gives the reply without its leading copy of the command. The echo alone, or anything
        // shorter than it, gives nothing, and a reply that doesn't start with the command comes
        // back whole.
        assertArrayEquals(hex("01030201329F"), service.clearOut(command, reply("010300000001840A01030201329F"), 8))
        assertArrayEquals(ByteArray(0), service.clearOut(command, reply("010300000001840A"), 8))
        assertArrayEquals(ByteArray(0), service.clearOut(command, reply("0103"), 8))
        assertArrayEquals(hex("01030201329F"), service.clearOut(command, reply("01030201329F"), 8))
    }
}
