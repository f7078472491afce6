/*
 * A DialogFragment whose items, title, start position and callback are filled in by obtainDialog.
 * onCreateDialog builds an optional title, a Done label and a NumberPicker into a plain Dialog
 * pinned to the bottom. On Done, the wheel's current index is looked up in items and the item is
 * handed to onSelect before the dialog is dismissed.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ralrofen.common.R
import com.ralrofen.libs.extend.string

/** A bottom wheel of [items] opened at [position]; Done hands the chosen item to onSelect. */
class CustomSingleWheelBottomDialog : DialogFragment() {

    private var items: List<String> = emptyList()
    private var title: String? = null
    private var position = 0
    private var onSelect: (String) -> Unit = {}

    /** The wheel (its value is the chosen index). */
    lateinit var wheel: NumberPicker
        private set

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val context = requireContext()
        wheel = NumberPicker(context).apply {
            // With an empty list the picker keeps its default range. In that case Done hands
            // nothing on, because getOrNull finds no item.
            if (items.isNotEmpty()) {
                displayedValues = items.toTypedArray()
                minValue = 0
                maxValue = items.size - 1
                // displayedValues is set before maxValue, because NumberPicker needs the array to
                // cover the range it is given. coerceIn clamps the start: position 7 with five
                // items opens at 4, and -1 opens at 0.
                value = position.coerceIn(0, items.size - 1)
            }
            // Stops scrolling past the last item back to the first.
            wrapSelectorWheel = false
        }
        val done = TextView(context).apply {
            id = R.id.tv_wheel_done
            text = R.string.label_done_wheel.string()
            gravity = Gravity.END
            setPadding(48, 32, 48, 16)
            setOnClickListener {
                // The wheel's value is an index, turned back into the string here.
                items.getOrNull(wheel.value)?.let(onSelect)
                dismiss()
            }
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            title?.let { addView(TextView(context).apply { text = it; gravity = Gravity.CENTER }) }
            addView(done)
            addView(wheel)
        }
        return Dialog(context).apply {
            setContentView(root)
            window?.setGravity(Gravity.BOTTOM)
        }
    }

    companion object {
        /**
         * The only place the private fields are set, so instances should come from here.
         */
        fun obtainDialog(items: List<String>, title: String?, position: Int, onSelect: (String) -> Unit) =
            CustomSingleWheelBottomDialog().apply {
                this.items = items
                this.title = title
                this.position = position
                this.onSelect = onSelect
            }
    }
}
