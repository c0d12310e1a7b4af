package ru.pelrira.karatopto.entity

/**
 * Body of POST /api/authenticate, sent as JSON with the keys email and password.
 */
data class LoginRequest(
    var email: String,
    var password: String,
)
