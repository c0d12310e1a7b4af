/*
 * Exposes functions from the native-lib library. Each Code function takes a device address and
 * returns a Response, and the matching Decode function takes that address plus a received byte
 * buffer. The archive pair also carries a handle and a next value.
 */
package ru.pelrira.karatopto.util

import ru.pelrira.karatopto.entity.Response

class Driver {
    companion object {
        /**
         * Runs as part of the Driver class's static initialization, so the library is loaded
         * before any external function can be called.
         */
        init {
            System.loadLibrary("native-lib")
        }
    }
    external fun GetDeviceConfigCode306(inaddr: Int): Response
    external fun GetDeviceDateTimeCode306(inaddr: Int): Response
    external fun GetDeviceSerNumCode306(inaddr: Int): Response
    external fun GetDeviceIDCode306(inaddr: Int): Response
    external fun GetDeviceArchCode306(handle: Int, inaddr: Int, month: Int, year: Int, day: Int, next: Int): Response

    external fun GetDeviceDateTimeDecode306(inaddr: Int, inBuf: ByteArray): Response
    external fun GetDeviceSerNumDecode306(inaddr: Int, inBuf: ByteArray): Response
    external fun GetDeviceIDDecode306(inaddr: Int, inBuf: ByteArray): Response
    external fun GetDeviceArchDecode306(handle: Int, inaddr: Int, inBuf: ByteArray, next: Int): Response

    external fun GetUnitIDCode306(inaddr: Int, rvariableId: Int): Response

}
