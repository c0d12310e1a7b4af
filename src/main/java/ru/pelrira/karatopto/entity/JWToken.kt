/*
 * Gson maps token claims onto these fields by their JSON keys; exp and iat are Long, and uuid
 * parses as a UUID.
 */
package ru.pelrira.karatopto.entity

import com.google.gson.annotations.SerializedName
import java.util.UUID

data class JWToken (
    @SerializedName("exp") var exp: Long,
    @SerializedName("uuid") var uuid: UUID,
    @SerializedName("type") var type: String,
    @SerializedName("sub") var sub: Int,
    @SerializedName("iat") var iat: Long,
    @SerializedName("jti") var jti: String,
)
