/*
 * Holds a report keyed by reader_date_time; the body fields are left out of the data-class equals,
 * hashCode, copy and toString.
 */
package ru.pelrira.karatopto.entity

import java.util.TimeZone

data class BaseReport (
    var reader_date_time: Int,
) {
    /**
     * Zone id taken when the object is constructed.
     */
    var reader_time_zone: String = TimeZone.getDefault().id
    var arch: MutableList<ArchItem>? = null
    var device_id: Int? = null
    var serial_number: String? = null
    var device_date_time: Int? = null
    var config: String? = null
    var units: Map<String, String>? = null
    var address: Int? = null
}
