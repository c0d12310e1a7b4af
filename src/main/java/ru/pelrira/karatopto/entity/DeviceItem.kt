/*
 * Describes a selectable device model whose baud rate defaults to 4800.
 */
package ru.pelrira.karatopto.entity

data class DeviceItem (
    val id: Int,
    var model_name: String,
    var baud_rate: Int = 4800,
) {
    override fun toString(): String {
        return "${model_name} (скорость: $baud_rate)"
    }
}
