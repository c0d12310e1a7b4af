/*
 * Holds the token pair, token type and lifetime returned by the login and refresh calls.
 */
package ru.pelrira.karatopto.entity

data class LoginResponse(
    var token: String,
    var token_type: String,
    var refresh_token: String,
    var expires_in: Long,
) {
}
