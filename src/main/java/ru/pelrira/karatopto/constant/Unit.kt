/*
 * Integer codes for unit kinds, held in a companion object.
 */
package ru.pelrira.karatopto.constant

class Unit {
    companion object {
        const val V_UNIT = 2
        const val M_UNIT = 3
        const val P_UNIT = 4
        const val H_UNIT = 5
    }
}
