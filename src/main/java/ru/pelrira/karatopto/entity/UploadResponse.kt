/*
 * Upload reply whose defaults are error 0, view 1 and an empty file list.
 */
package ru.pelrira.karatopto.entity

data class UploadResponse(
    var error: Int = 0,
    var view: Int = 1,
    var files: ArrayList<String> = ArrayList(),
)
