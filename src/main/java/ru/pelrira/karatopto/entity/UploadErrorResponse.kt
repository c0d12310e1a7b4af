/*
 * Error reply read from the JSON keys error, view and message.
 */
package ru.pelrira.karatopto.entity

import com.google.gson.annotations.SerializedName

data class UploadErrorResponse(
    @SerializedName("error")
    var error: Int,
    @SerializedName("view")
    var view: Int,
    @SerializedName("message")
    var message: String
)
