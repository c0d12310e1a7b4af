/*
 * Stand-in for SpinnerDatePicker's dialog builder (com.tsongkha.spinnerdatepicker), which no
 * registry here serves: the members the app calls, handing on to the platform's DatePickerDialog
 * in spinner mode (the theme's datePickerStyle), with the given bounds and default date.
 */
package com.tsongkha.spinnerdatepicker

import android.app.DatePickerDialog
import android.content.Context
import android.content.res.Resources
import android.view.View
import java.util.GregorianCalendar

class SpinnerDatePickerDialogBuilder {
    private var context: Context? = null
    private var callback: DatePickerDialog.OnDateSetListener? = null
    private var theme = 0
    private var showTitle = true
    private var showDaySpinner = true
    private var minDate: Long? = null
    private var maxDate: Long? = null
    private var defaultDate = GregorianCalendar()

    fun context(context: Context?) = apply { this.context = context }
    fun callback(callback: DatePickerDialog.OnDateSetListener) = apply { this.callback = callback }
    fun spinnerTheme(theme: Int) = apply { this.theme = theme }
    fun showTitle(showTitle: Boolean) = apply { this.showTitle = showTitle }
    fun showDaySpinner(showDaySpinner: Boolean) = apply { this.showDaySpinner = showDaySpinner }
    fun minDate(year: Int, monthOfYear: Int, dayOfMonth: Int) =
        apply { minDate = GregorianCalendar(year, monthOfYear, dayOfMonth).timeInMillis }
    fun maxDate(year: Int, monthOfYear: Int, dayOfMonth: Int) =
        apply { maxDate = GregorianCalendar(year, monthOfYear, dayOfMonth).timeInMillis }
    fun defaultDate(year: Int, monthOfYear: Int, dayOfMonth: Int) =
        apply { defaultDate = GregorianCalendar(year, monthOfYear, dayOfMonth) }

    fun build(): DatePickerDialog {
        // The spinner theme serves as the whole platform dialog's theme here, while the library
        // gives it to its own spinners.
        val dialog = DatePickerDialog(context!!, theme, callback, defaultDate.get(GregorianCalendar.YEAR),
            defaultDate.get(GregorianCalendar.MONTH), defaultDate.get(GregorianCalendar.DAY_OF_MONTH))
        minDate?.let { dialog.datePicker.minDate = it }
        maxDate?.let { dialog.datePicker.maxDate = it }
        if (!showTitle) dialog.setTitle(null)
        if (!showDaySpinner) {
            // Hiding goes by the platform's internal view id day, so it acts only where the
            // platform's layout has that view.
            val day = Resources.getSystem().getIdentifier("day", "id", "android")
            dialog.datePicker.findViewById<View>(day)?.visibility = View.GONE
        }
        return dialog
    }
}
