/*
 * Adds two EditText extensions. afterTextChanged passes the text of each finished edit to a
 * callback, and validate builds on it to set or clear the field's error message, also checking the
 * current text straight away.
 */
package ru.pelrira.karatopto.util

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Implement of new TextField validation
 * */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

/**
 * Implementation of late validation of TextField
 * */
fun EditText.validate(message: String, validator: (String) -> Boolean) {
    this.afterTextChanged {
        // Edits reach the validator untrimmed, unlike the first check below.
        this.error = if (validator(it)) null else message
    }
    // The first check shows the message before any typing, so an empty field can be flagged as
    // soon as validation is attached.
    this.error = if (validator(this.text.toString().trim())) null else message
}
