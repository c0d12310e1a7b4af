/* Stand-in for the UsbSerial library's CDC ACM device class (com.felhr.usbserial). */
package com.felhr.usbserial

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection

class CDCSerialDevice(device: UsbDevice, connection: UsbDeviceConnection?) : UsbSerialDevice(device, connection)
