/*
 * Decodes a JWT payload into JWToken and judges expiry against the current clock in milliseconds.
 */
package ru.pelrira.karatopto.util

import android.util.Base64
import com.google.gson.Gson
import ru.pelrira.karatopto.entity.JWToken

object TokenUtil {
    private val gSon = Gson()
    fun decode(token: String): JWToken {
        val parts: List<String> = token.split(".")
        // Takes the middle part of header.payload.signature; a token with no dot throws
        // IndexOutOfBoundsException.
        val decoded: ByteArray = Base64.decode(parts[1], Base64.URL_SAFE)
        return gSon.fromJson(String(decoded), JWToken::class.java)
    }

    fun isExpired(ttl: Long): Boolean {
        return (ttl - System.currentTimeMillis()) <= 0
    }
    fun isValidToken(token: String?, ttl: Long?):Boolean {
        // A missing token or time counts as invalid.
        if(token != null && ttl != null) {
            return !isExpired(ttl)
        }
        return false
    }
}
