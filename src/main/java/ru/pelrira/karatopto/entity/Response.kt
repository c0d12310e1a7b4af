/*
 * Generic reply that pairs an error number with an untyped, nullable payload.
 */
package ru.pelrira.karatopto.entity

data class Response(
    var errno: Int,
    var data: Any?
)
