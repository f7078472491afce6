/*
 * Builds a stock AlertDialog around two NumberPickers, each taking half of one horizontal row.
 * Each wheel's value is an index into its own list. The confirm button reads both wheels only when
 * it is tapped, and passes the two indexes on in whatever order the user left them.
 */
package com.ralrofen.common.dialog

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.ralrofen.common.R
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string

/**
 * Picks a range with two wheels side by side: [minItems] on the left, [maxItems] on the right,
 * starting at [minIndex] / [maxIndex] (clamped into the lists). Confirm hands the chosen indexes
 * to [onSelected].
 */
class MinMaxPickerDialog(
    context: Context,
    minItems: List<String>,
    maxItems: List<String>,
    minIndex: Int,
    maxIndex: Int,
    title: String,
    private val onSelected: (minIndex: Int, maxIndex: Int) -> Unit
) {

    /**
     * These two pickers must stay declared above dialog, because property initializers run top to
     * bottom and the dialog builder below adds these views.
     */
    private val minPicker = picker(context, minItems, minIndex)
    private val maxPicker = picker(context, maxItems, maxIndex)

    private val dialog: AlertDialog = AlertDialog.Builder(context)
        .setTitle(title)
        .setView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(0, 8.dp2Px(), 0, 8.dp2Px())
            // A width of 0 with weight 1f on both wheels splits the row evenly between them.
            addView(minPicker, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(maxPicker, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        })
        .setNegativeButton(string(R.string.label_cancel), null)
        .setPositiveButton(string(R.string.label_confirm)) { _, _ -> onSelected(minPicker.value, maxPicker.value) }
        .create()

    /**
     * Builds one wheel. For example, items of size 3 with index 5 give maxValue 2 and value 2. An
     * empty list gives maxValue 0 with no labels, so confirming yields 0.
     */
    private fun picker(context: Context, items: List<String>, index: Int) = NumberPicker(context).apply {
        minValue = 0
        maxValue = (items.size - 1).coerceAtLeast(0)
        // displayedValues must cover minValue through maxValue, so it is set after maxValue and
        // skipped when the list is empty.
        if (items.isNotEmpty()) displayedValues = items.toTypedArray()
        wrapSelectorWheel = false
        // Blocking descendant focus keeps the wheel's inner text field from taking focus, so
        // values can only be scrolled, not typed.
        descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        // The value is set last, so coerceIn clamps it against the final maxValue.
        value = index.coerceIn(0, maxValue)
    }

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
