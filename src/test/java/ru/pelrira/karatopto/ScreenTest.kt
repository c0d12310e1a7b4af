/*
 * Checks how the archive screen reacts to USB, network and input state. It launches through Phone
 * and reads only what a user sees: views, the log area and toasts. A Meter attached before launch
 * acts as the adapter, and afterwards Phone.answerUsbPermission and broadcasts drive the USB
 * state. The address and email rules are also tested directly as string extensions.
 */
package ru.pelrira.karatopto

import android.app.Activity
import android.content.Intent
import android.hardware.usb.UsbManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import ru.pelrira.karatopto.util.isCorrectAddress
import ru.pelrira.karatopto.util.isValidEmail
import standin.Meter
import standin.Phone

/** The archive screen, USB state, device picker, address check, network state. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private fun Activity.log() = findViewById<TextView>(R.id.logArea).text.toString()
    /**
     * distinct().single() throws unless the button, address field and model field agree, so it
     * also checks that they switch together.
     */
    private fun Activity.controlsEnabled() = listOf(R.id.get_archs_btn, R.id.mod_bus_address_input, R.id.device_model)
        .map { findViewById<View>(it).isEnabled }.distinct().single()

    private fun withMeter(): Activity {
        // Attaches the default meter before launch but leaves permission unanswered, so each test
        // picks the answer.
        Meter(File("stubs/host/standin/meter-default.txt")).attach(Phone.app)
        return Phone.launch().get()
    }

    @Test
    fun startShowsTheArchiveScreen() {
        val screen = Phone.launch().get()
        assertNotNull(screen.findViewById<Spinner>(R.id.spinner))
        assertNotNull(screen.findViewById<TextInputEditText>(R.id.device_model))
        assertNotNull(screen.findViewById<EditText>(R.id.mod_bus_address_input))
        assertNotNull(screen.findViewById<Button>(R.id.get_archs_btn))
        assertTrue(screen.findViewById<Button>(R.id.uploadBtn).isShown)
        assertEquals(View.GONE, screen.findViewById<Button>(R.id.logoutBtn).visibility)
        assertEquals(View.GONE, screen.findViewById<ProgressBar>(R.id.progress).visibility)
        assertEquals(View.GONE, screen.findViewById<TextView>(R.id.no_connection_hint).visibility)
        // nothing on USB
        assertTrue(screen.log().contains(screen.getString(R.string.no_usb_connected_message)))
        // With no device, the controls start disabled.
        assertFalse(screen.controlsEnabled())
    }

    @Test
    fun grantedAdapterEnablesControlsUntilDetached() {
        val screen = withMeter()
        // Even with the meter attached, the controls stay off until permission is given.
        assertFalse(screen.controlsEnabled())
        Phone.answerUsbPermission(true)
        assertTrue(screen.controlsEnabled())
        assertTrue(screen.log().contains(screen.getString(R.string.usb_ready)))

        // A bare detach broadcast with no extras is enough to disable the controls again.
        Phone.app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        Phone.idle()
        assertFalse(screen.controlsEnabled())
        assertTrue(screen.log().contains(screen.getString(R.string.usb_disconnected__message)))
    }

    @Test
    fun refusedOrUnsupportedAdapterKeepsControlsDisabled() {
        val screen = withMeter()
        Phone.answerUsbPermission(false)
        assertFalse(screen.controlsEnabled())
        assertEquals("USB Permission not granted", ShadowToast.getTextOfLatestToast())

        // The grant is followed by the unsupported broadcast, which keeps the controls off.
        Phone.answerUsbPermission(true)
        Phone.app.sendBroadcast(Intent("com.felhr.usbservice.USB_NOT_SUPPORTED"))
        Phone.idle()
        assertFalse(screen.controlsEnabled())
        assertTrue(screen.log().contains(screen.getString(R.string.usb_not_supported_message)))
    }

    @Test
    fun pickedDeviceShowsItsModelAndBaudRate() {
        val screen = Phone.launch().get()
        val spinner = screen.findViewById<Spinner>(R.id.spinner)
        // The screen joins model and baud rate in one string, while a drop-down row splits them
        // across two views; one of them shares the id device_model with the screen.
        spinner.setSelection(1)
        Phone.idle()
        assertEquals("Карат-306/307/308 (скорость: 19200)", screen.findViewById<TextView>(R.id.device_model).text.toString())
        val row = spinner.adapter.getDropDownView(0, null, spinner)
        assertEquals("Карат-306/307/308", row.findViewById<TextView>(R.id.device_model).text.toString())
        assertEquals("4800", row.findViewById<TextView>(R.id.baud_rate).text.toString())
    }

    @Test
    fun addressFieldShowsErrorOutside0To247() {
        val field = Phone.launch().get().findViewById<EditText>(R.id.mod_bus_address_input)
        // The error follows each text change: it is set for out-of-range or non-numeric text and
        // cleared for a valid address.
        field.setText("300")
        assertNotNull(field.error)
        field.setText("abc")
        assertNotNull(field.error)
        field.setText("17")
        assertNull(field.error)
    }

    @Test
    fun addressAndEmailRules() {
        // Addresses run from 0 to 247; leading zeros pass, while empty and negative text fail.
        assertEquals(listOf(true, true, true, false, false, false, false),
            listOf("0", "247", "007", "248", "1000", "", "-1").map { it.isCorrectAddress() })
        // An email needs a local part and a domain with a dot.
        assertEquals(listOf(true, true, false, false, false),
            listOf("user@example.com", "a.b+c@mail.example.ru", "user@", "user@host", "").map { it.isValidEmail() })
    }

    @Test
    fun networkLossShowsHintAndDisablesUpload() {
        val screen = Phone.launch().get()
        val hint = screen.findViewById<TextView>(R.id.no_connection_hint)
        val upload = screen.findViewById<Button>(R.id.uploadBtn)
        // Losing the network shows the hint and disables upload at once, and restoring it undoes
        // both.
        Phone.setNetwork(false)
        assertEquals(View.VISIBLE, hint.visibility)
        assertFalse(upload.isEnabled)
        Phone.setNetwork(true)
        assertEquals(View.GONE, hint.visibility)
        assertTrue(upload.isEnabled)
    }
}
