/*
 * Feeds Meter a generated data file and reads archives through the real screen flow: address
 * field, button, then date picker. The JSON report is compared exactly with the records the test
 * wrote. records and expected build the same values from one source, and arch strips the answer
 * header and CRC so the two can be compared. A read is over once get_archs_btn is enabled again,
 * and read waits for that.
 */
package ru.pelrira.karatopto

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.Gson
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.Meter
import standin.Phone

/** Reading a meter's archives into a JSON report. */
@RunWith(RobolectricTestRunner::class)
class ArchiveTest {
    /**
     * First day of last month, counted from today, so the records always lie around the current
     * date.
     */
    private val month = LocalDate.now().withDayOfMonth(1).minusMonths(1)
    /**
     * A fixed meter clock, so device_date_time can be checked exactly.
     */
    private val clock = LocalDateTime.of(2026, 12, 1, 10, 15, 30)

    /**
     * The 24 hex digits hold dayOfMonth + 100 * type, so every record differs: type 9 on the 15th
     * gives 915, 0x393, zero-padded. The 23 comes back as byte 17 in expected.
     */
    private fun record(type: Int, date: LocalDate) = "arch $type $date 23 %024X".format(date.dayOfMonth + 100 * type)

    /** Daily records for `month` but its 3rd day and two days of the next; integral ones from two months before to one after. */
    private val records = (1..month.lengthOfMonth() + 2).filter { it != 3 }.map { record(7, month.plusDays(it - 1L)) } +
        listOf(-2L, -1L, 0L, 1L).flatMap { m -> listOf(1L, 15L).map { record(9, month.plusMonths(m).plusDays(it - 1)) } }

    private fun launch(): Activity {
        val data = File.createTempFile("meter", ".txt")
        // LocalDateTime prints as 2026-12-01T10:15:30, and its T becomes a space; no other header
        // text contains a T.
        data.writeText("address 17\nid 306\nserial 30612345\nclock $clock\n".replace("T", " ") +
            "config 0102030405060708090A0B0C0D0E0F10\nunit 4 0x0002\nunit 5 0x0001\n" + records.joinToString("\n"))
        Meter(data).attach(Phone.app)
        val screen = Phone.launch().get()
        Phone.answerUsbPermission(true)
        // Index 0 is the 4800-baud model, as ScreenTest shows.
        screen.findViewById<Spinner>(R.id.spinner).setSelection(0)
        return screen
    }

    /** Presses "get archives" and picks a month, as the user does; returns the log once the read ends. */
    private fun read(screen: Activity, address: String, period: LocalDate): String {
        screen.findViewById<EditText>(R.id.mod_bus_address_input).setText(address)
        screen.findViewById<Button>(R.id.get_archs_btn).performClick()
        Phone.idle()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, so November is passed as 10.
        picker.updateDate(period.year, period.monthValue - 1, 1)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val log = screen.findViewById<TextView>(R.id.logArea)
        Phone.idleUntil(120_000) { screen.findViewById<Button>(R.id.get_archs_btn).isEnabled }
        return log.text.toString()
    }

    /**
     * listFiles gives null while the folder is missing, which becomes an empty array here.
     */
    private fun reports(screen: Activity) = File(screen.getExternalFilesDir(null), "reports").listFiles().orEmpty()

    /** Each of a report's archive records as the meter's answer: 11 03 10, the record, the CRC. */
    private fun arch(report: JsonObject, type: Int) = report["arch"].asJsonArray.map { it as JsonObject }
        .single { it["arch_type"].asInt == type }["arch_value"].asJsonArray.map { it.asString.drop(6).dropLast(4) }.sorted()

    /**
     * Rebuilds each record as the report should hold it: day, month and year - 2000 as hex bytes,
     * 17 for hour 23, then the value digits. The 5th of November 2026 starts 050B1A17.
     */
    private fun expected(type: Int, months: List<LocalDate>) = records.filter { it.startsWith("arch $type") }
        .map { LocalDate.parse(it.split(" ")[2]) to it.split(" ")[4] }
        .filter { (date, _) -> date.withDayOfMonth(1) in months }
        .map { (date, values) -> "%02X%02X%02X17%s".format(date.dayOfMonth, date.monthValue, date.year - 2000, values) }.sorted()

    @Test
    fun readsTheChosenMonthIntoAJsonReport() {
        // a flash drive beside the adapter, listed after it
        Phone.plugIn(Phone.app, "/dev/bus/usb/001/003", 0x0781, "SanDisk", "Flash drive")
        val screen = launch()
        val log = read(screen, "17", month)
        assertTrue(log, log.endsWith(screen.getString(R.string.arch_saved_success) + "\n"))
        assertEquals(screen.getString(R.string.arch_saved_success), ShadowToast.getTextOfLatestToast())
        val file = reports(screen).single()
        // Serial, two-digit month, year, then a number, e.g. 30612345_11-2026_5.json for November
        // 2026.
        assertTrue(file.name, file.name.matches(Regex("30612345_%02d-%d_\\d+\\.json".format(month.monthValue, month.year))))

        val report = Gson().fromJson(file.readText(), JsonObject::class.java)
        assertEquals(306, report["device_id"].asInt)
        assertEquals("30612345", report["serial_number"].asString)
        // The meter's clock is local time, so it is compared as epoch seconds in the system zone.
        assertEquals(clock.atZone(ZoneId.systemDefault()).toEpochSecond(), report["device_date_time"].asLong)
        assertEquals("1103100102030405060708090A0B0C0D0E0F10", report["config"].asString.dropLast(4))
        assertEquals("11030200", report["units"].asJsonObject["p_unit"].asString.take(8))
        assertEquals("1103020001", report["units"].asJsonObject["h_unit"].asString.take(10))
        assertEquals(17, report["address"].asInt)
        assertEquals(expected(7, listOf(month)), arch(report, 7))
        // Day 3 is missing, and the two days of the next month are excluded.
        assertEquals(month.lengthOfMonth() - 1, arch(report, 7).size)
        assertEquals(expected(9, listOf(month.minusMonths(1), month)), arch(report, 9))
        // Two integral records from each of the chosen month and the one before; the month two
        // before and the month after stay out.
        assertEquals(4, arch(report, 9).size)

        // a second read, without replugging, of a month with integral records alone
        val earlier = month.minusMonths(1)
        assertTrue(read(screen, "17", earlier).endsWith(screen.getString(R.string.arch_saved_success) + "\n"))
        val second = Gson().fromJson((reports(screen).toSet() - file).single().readText(), JsonObject::class.java)
        // The earlier month has no daily records, yet its integral ones still come.
        assertEquals(listOf<String>(), arch(second, 7))
        assertEquals(expected(9, listOf(earlier.minusMonths(1), earlier)), arch(second, 9))
    }

    @Test
    fun missingOrWrongAddressReadsNothing() {
        val screen = launch()
        read(screen, "", month)
        // An empty address stops before any read, and the button stays enabled.
        assertEquals(screen.getString(R.string.modbus_address_required), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.findViewById<Button>(R.id.get_archs_btn).isEnabled)

        // The meter data sets address 17, so reading 18 ends in read_error and writes nothing.
        val log = read(screen, "18", month)
        assertTrue(log, log.endsWith(screen.getString(R.string.read_error) + "\n"))
        assertEquals(0, reports(screen).size)
    }

    @Test
    fun monthWithoutRecordsWritesNoReport() {
        val screen = launch()
        // Three months back lies before every record, since the earliest integral ones are two
        // months back.
        val log = read(screen, "17", month.minusMonths(3))
        assertTrue(log, log.endsWith(screen.getString(R.string.no_archives_in_selected_period) + "\n"))
        assertEquals(0, reports(screen).size)

        // the reports folder can't be made: the failure is shown, not success
        File(screen.getExternalFilesDir(null), "reports").writeText("")
        // The month before has integral records, so the read gets as far as writing.
        val failed = read(screen, "17", month.minusMonths(1))
        assertTrue(failed, failed.endsWith(screen.getString(R.string.file_write_error) + "\n"))
    }
}
