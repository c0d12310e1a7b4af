/*
 * Pairs an integer arch_type with a mutable list of string values.
 */
package ru.pelrira.karatopto.entity

data class ArchItem (
    var arch_type: Int,
    var arch_value: MutableList<String> = mutableListOf(),
)
