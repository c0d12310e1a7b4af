/*
 * Gson target for a login error body: integer error, logout and view codes plus a message.
 */
package ru.pelrira.karatopto.entity

import com.google.gson.annotations.SerializedName

data class LoginErrorResponse(
    @SerializedName("error") var error: Int,
    @SerializedName("logout") var logout: Int,
    @SerializedName("view") var view: Int,
    @SerializedName("message") var message: String,
)
