/*
 * Builds an AlertDialog with a date picker above a 24-hour time picker, both preset from a start
 * time that is clamped into the bounds. OK reads both pickers back through picked, clamps the
 * result again and passes it to callback, while cancel only closes the dialog. All setup happens
 * in the constructor, so show can be called straight away.
 */
package com.ralrofen.moment.widget

import android.app.AlertDialog
import android.content.Context
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TimePicker
import java.util.Calendar
import java.util.Date

/**
 * The fun-event form's picker of a day and an hour between [minDate] and [maxDate], starting at
 * [currentDate]; OK hands [callback] the time chosen, kept within the bounds.
 */
class CompanionDatePicker(
    context: Context,
    title: String,
    subTitle: String,
    private val minDate: Date,
    private val maxDate: Date,
    currentDate: Date?,
    private val callback: (Date) -> Unit
) {
    private val datePicker = DatePicker(context)
    private val timePicker = TimePicker(context).apply { setIs24HourView(true) }

    private val dialog: AlertDialog

    init {
        val start = Calendar.getInstance().apply {
            // A null currentDate falls back to now. maxOf keeps the range from being inverted,
            // because coerceIn throws on an empty range; e.g. min 1000 and max 500 give the range
            // 1000..1000.
            timeInMillis = (currentDate?.time ?: System.currentTimeMillis()).coerceIn(minDate.time, maxOf(minDate.time, maxDate.time))
        }
        datePicker.minDate = minDate.time
        datePicker.maxDate = maxOf(minDate.time, maxDate.time)
        datePicker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH))
        timePicker.hour = start.get(Calendar.HOUR_OF_DAY)
        // Minutes always start at zero, so the preset lands on the hour of the start time.
        timePicker.minute = 0
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(datePicker)
            addView(timePicker)
        }
        dialog = AlertDialog.Builder(context)
            .setTitle(subTitle.ifEmpty { title })
            .setView(content)
            .setPositiveButton(android.R.string.ok) { _, _ -> callback(picked()) }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    private fun picked(): Date {
        val time = Calendar.getInstance().apply {
            set(datePicker.year, datePicker.month, datePicker.dayOfMonth, timePicker.hour, timePicker.minute, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        // The time picker has no bounds of its own, so the result is clamped again; e.g. minDate's
        // day with an hour before minDate's would otherwise fall below minDate.
        return Date(time.coerceIn(minDate.time, maxOf(minDate.time, maxDate.time)))
    }

    fun show() = dialog.show()
}
