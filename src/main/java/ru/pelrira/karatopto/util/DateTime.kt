/*
 * Wraps one Calendar captured at construction, so add shifts that same instance and later now
 * calls see the shift.
 */
package ru.pelrira.karatopto.util

import java.util.Calendar

/**
 *  Basic class for easy working with date and time
 */
class DateTime {

    private val today: Calendar = Calendar.getInstance()

    companion object {
        const val YEAR: Int = Calendar.YEAR
        const val MONTH: Int = Calendar.MONTH
    }

    fun now(): Calendar {
        return today
    }

    /**
     * Returns the field after the shift; MONTH at 0 plus -1 gives 11 and the year drops by one.
     */
    fun add(key: Int, value: Int): Int {
        today.add(key, value)
        return today.get(key)
    }

    /**
     * Pads only values below 10: 7 gives "07", 12 stays "12".
     */
    fun twoDigDate(m: Int): String {
        return if (m < 10) "0$m" else "$m"
    }
}
