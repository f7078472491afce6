package com.ralrofen.common.extend

import android.widget.TextView
import com.ralrofen.common.R
import com.shizhefei.view.indicator.Indicator

/**
 * Renames tab [position] to [name] (its R.id.tvIndicator, else the tab itself when it is a
 * TextView) and shows [number] as its badge (0 = none), like [updateText].
 */
fun Indicator.updateTextName(position: Int, number: Int, name: String) {
    val view = getItemView(position) ?: return
    (view.findViewById<TextView>(R.id.tvIndicator) ?: view as? TextView)?.text = name
    updateText(position, number)
}
