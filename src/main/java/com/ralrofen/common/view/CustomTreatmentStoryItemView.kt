package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.widget.ExpandableTextView

/**
 * One section of a story: its [title] (none when empty) over its [content] ([text] is another
 * name), shown collapsed; [toggle] expands or collapses it.
 */
class CustomTreatmentStoryItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    title: String = "",
    content: String = "",
    text: String = "",
) : LinearLayout(context, attrs, defStyleAttr) {

    private val contentView = ExpandableTextView(context)

    init {
        orientation = VERTICAL
        setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
        if (title.isNotEmpty()) addView(TextView(context).apply {
            this.text = title
            setTextColor(context.getColor(R.color.text_theme))
            paint.isFakeBoldText = true
        })
        contentView.setTextColor(context.getColor(R.color.text_theme))
        contentView.setOriginalText(content.ifEmpty { text })
        addView(contentView)
    }

    /** Expands the text when collapsed, collapses it when expanded. */
    fun toggle() {
        contentView.setCollapsed(!contentView.collapsed)
    }
}
