/*
 * Integer codes for the steps of a send sequence, with DONE set well apart from steps 1 to 6.
 */
package ru.pelrira.karatopto.constant

class OperationSequence {
    companion object {
        const val SEND_ID = 1
        const val SEND_SERIAL_NUM = 2
        const val SEND_DATE_TIME = 3
        const val SEND_CONFIG = 4
        const val SEND_UNITS = 5
        const val SEND_ARCHS = 6
        const val DONE = 9999
    }
}
