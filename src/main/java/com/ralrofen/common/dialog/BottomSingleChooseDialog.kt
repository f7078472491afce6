/*
 * Builds a plain Dialog whose whole view tree is made in the constructor: a scrolling column with
 * a bold centered title row, then one centered row per item, its text taken from toString(). Each
 * row's color comes from comparing its index with selected. Each row's click closes the dialog and
 * then calls onChoose with that row's index, so callers get a position and not the item.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.libs.extend.color

/** A bottom list of [items] (shown as text) under [title]; [selected] is marked, a tap hands its index to onChoose. */
class BottomSingleChooseDialog<T>(
    context: Context,
    items: List<T>,
    selected: Int,
    title: String,
    onChoose: (Int) -> Unit,
) : Dialog(context) {

    /** The names the angel fund's project progress gives. */
    constructor(activity: Context, vararg none: Unit, list: List<T>, currentChoose: Int, title: String, onItemClick: (Int) -> Unit) :
        this(activity, list, currentChoose, title, onItemClick)

    init {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        list.addView(TextView(context).apply {
            text = title
            gravity = Gravity.CENTER
            setPadding(0, 32, 0, 32)
            setTypeface(typeface, Typeface.BOLD)
        })
        // The index colors the row and is also the value reported. For example, with three items
        // and selected = 1, only the second row uses text_theme and the others use color_888888. A
        // selected value outside 0 until items.size highlights no row.
        items.forEachIndexed { index, item ->
            list.addView(TextView(context).apply {
                text = item.toString()
                gravity = Gravity.CENTER
                setPadding(0, 28, 0, 28)
                setTextColor(context.color(if (index == selected) R.color.text_theme else R.color.color_888888))
                setOnClickListener {
                    // Dismiss runs before onChoose, so a callback that opens another dialog does
                    // it after this one has begun closing.
                    dismiss()
                    onChoose(index)
                }
            })
        }
        // ScrollView holds only one child, so the rows sit in the LinearLayout and long lists
        // scroll. Bottom gravity places the window at the screen's bottom edge.
        setContentView(ScrollView(context).apply { addView(list) })
        window?.setGravity(Gravity.BOTTOM)
    }
}
