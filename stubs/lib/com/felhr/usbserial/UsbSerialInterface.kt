/* Stand-in for the UsbSerial library's UsbSerialInterface (com.felhr.usbserial): the constants the app sets. */
package com.felhr.usbserial

/**
 * An object of four constants here, where the library's is an interface that also declares the
 * port methods.
 */
object UsbSerialInterface {
    const val DATA_BITS_8 = 8
    const val STOP_BITS_1 = 1
    const val PARITY_NONE = 0
    const val FLOW_CONTROL_OFF = 0
}
