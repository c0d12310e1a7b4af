/*
 * Pairs a File with its name, directory flag and integer parent.
 */
package ru.pelrira.karatopto.entity

import java.io.File

data class FileItem (
    var name: String,
    var isDirectory: Boolean,
    var file: File,
    var parent: Int,
)
