/*
 * Request body that carries the refresh token under the JSON key refresh_token.
 */
package ru.pelrira.karatopto.entity

import com.google.gson.annotations.SerializedName

data class RefreshRequest(
    @SerializedName("refresh_token")
    var refresh_token: String
)
