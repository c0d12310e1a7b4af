/*
 * Stand-in for the UsbSerial library's UsbSerialDevice (com.felhr.usbserial), which no registry
 * here serves: only the members the app calls. Instead of USB bulk transfers, the bytes written go
 * to whatever is wired behind the adapter in `lines` (the meter stand-in), and what it sends back
 * waits in the input stream.
 */
package com.felhr.usbserial

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

open class UsbSerialDevice(private val device: UsbDevice, private val connection: UsbDeviceConnection?) {
    private var input: SerialInputStream? = null
    private var output: SerialOutputStream? = null

    /**
     * Before syncOpen this throws, where the library's getter gives null.
     */
    val inputStream: SerialInputStream
        get() = input!!
    val outputStream: SerialOutputStream
        get() = output!!

    /**
     * Opens whenever a connection is given and not yet closed, claiming no interface and sending
     * no settings, unlike the library.
     */
    fun syncOpen(): Boolean {
        if (connection == null || connection in closed) return false
        val stream = SerialInputStream()
        input = stream
        output = SerialOutputStream { sent -> lines[device.deviceName]?.invoke(sent)?.let(stream::received) }
        return true
    }

    /** Closes the device connection too, as the library does: a port made on it later won't open. */
    fun syncClose() {
        input?.close()
        connection?.let { it.close(); closed.add(it) }
    }

    // Line settings matter to a real adapter only; the wire here carries bytes as they are.
    fun setBaudRate(baudRate: Int) {}
    fun setDataBits(dataBits: Int) {}
    fun setStopBits(stopBits: Int) {}
    fun setParity(parity: Int) {}
    fun setFlowControl(flowControl: Int) {}
    fun setDTR(state: Boolean) {}
    fun debug(value: Boolean) {}

    companion object {
        /** What answers behind each adapter, by UsbDevice.deviceName: sent bytes in, line bytes out. */
        val lines: MutableMap<String, (ByteArray) -> ByteArray> = ConcurrentHashMap()

        private val closed: MutableSet<UsbDeviceConnection> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))

        // FTDI, Silicon Labs CP210x, WCH CH34x and Prolific PL2303 serial chips
        private val VENDORS = setOf(0x0403, 0x10C4, 0x1A86, 0x067B)

        /**
         * Any device from these vendors counts here, where the library matches vendor and product
         * ids together.
         */
        fun isSupported(device: UsbDevice?): Boolean =
            device != null && (device.deviceClass == UsbConstants.USB_CLASS_COMM || device.vendorId in VENDORS)

        fun createUsbSerialDevice(device: UsbDevice, connection: UsbDeviceConnection?): UsbSerialDevice? = when {
            !isSupported(device) -> null
            device.deviceClass == UsbConstants.USB_CLASS_COMM -> CDCSerialDevice(device, connection)
            else -> UsbSerialDevice(device, connection)
        }
    }
}
