/*
 * Validation helpers for text fields: an email pattern check and a device address check.
 */
package ru.pelrira.karatopto.util

import android.text.TextUtils
import java.util.regex.Pattern

val EMAIL_ADDRESS_PATTERN = Pattern.compile(
    "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
    "\\@" +
    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
    "(" +
    "\\." +
    "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
    ")+"
)

fun String.isValidEmail(): Boolean {
    return if (TextUtils.isEmpty(this)) {
        false
    } else EMAIL_ADDRESS_PATTERN.matcher(this).matches()
}

fun String.isCorrectAddress(): Boolean {
    // Accepts one to three digits, then requires 0..247: "12" passes, while "248" and "1234" fail.
    val addressPattern = Pattern.compile("[0-9]{1,3}")
    if (!addressPattern.matcher(this).matches()) {
        return false
    }
    var currentAddress = 0
    if(length > 0) {
        currentAddress = this.toInt()
    }
    return currentAddress in 0..247
}
