/*
 * Holds a device clock reading as separate fields and turns it, or the current time, into Unix
 * seconds.
 */
package ru.pelrira.karatopto.entity

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.roundToInt

data class DevCurrentTime (
    var Sec: Int = 0, var Min: Int = 0, var Hour: Int = 0,
    var day: Int = 0, var month: Int = 0, var year: Int = 0,
) {
    public fun getDeviceTs(): Int {
        val cDev: Calendar = Calendar.getInstance()
        // Calendar months are zero-based, so month 3 is passed as 2; fields are read in the
        // default zone.
        cDev.set(year, month - 1, day, Hour, Min, Sec)
        // Integer division by 1000 drops the leftover current-time milliseconds, so the rounding
        // step changes nothing.
        return cDev.timeInMillis.div(1000).toDouble().roundToInt()
    }

    public fun getApplicationTs(): Int {
        return Calendar.getInstance().timeInMillis.div(1000).toDouble().roundToInt()
    }

    public fun getApplicationTz(): String {
        val localTz = TimeZone.getDefault()
        // Short standard-time display name, not the zone id that BaseReport stores.
        return localTz.getDisplayName(false, TimeZone.SHORT)
    }
}
