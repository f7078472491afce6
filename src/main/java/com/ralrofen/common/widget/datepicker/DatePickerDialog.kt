package com.ralrofen.common.widget.datepicker

import android.content.Context
import android.widget.DatePicker
import androidx.annotation.StyleRes
import java.util.Calendar

/**
 * The birthday picker: the system date picker dialog, handing [onDateSet] the month 1-based, whose
 * [datePicker] can bound the age (the earliest birthday offered).
 */
class DatePickerDialog(
    context: Context, @StyleRes themeResId: Int, year: Int, monthOfYear: Int, dayOfMonth: Int,
    onDateSet: (DatePicker, Int, Int, Int) -> Unit
) {
    private val dialog = android.app.DatePickerDialog(
        context, themeResId, { view, y, m, d -> onDateSet(view, y, m + 1, d) }, year, monthOfYear, dayOfMonth
    )

    val datePicker = AgePicker(dialog.datePicker)

    fun show() = dialog.show()

    class AgePicker(private val picker: DatePicker) {
        /** Birthdays more than [age] years back are not offered. */
        fun setMaxAge(age: Int) {
            picker.minDate = Calendar.getInstance().apply { add(Calendar.YEAR, -age - 1) }.timeInMillis
        }
    }
}
