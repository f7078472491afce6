package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrofen.common.R

/**
 * A row of page buttons: previous, the page numbers, next. [initPageComposite] builds the row for
 * [setTotalPage]'s count with page 1 selected; a tap on a button tells the listener the page chosen
 * (the listener then calls [changeButtonStatus] with it).
 */
class PageControlView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface OnPageChangeListener {
        fun pageChanged(pageControl: PageControlView, numPerPage: Int)
    }

    private var listener: OnPageChangeListener? = null
    private var totalPage = 0
    private var currentPage = 1

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
    }

    fun setPageChangeListener(listener: OnPageChangeListener) {
        this.listener = listener
    }

    fun setTotalPage(totalPage: Int) {
        this.totalPage = totalPage
    }

    /** Builds the buttons for the total page count, page 1 selected. */
    fun initPageComposite() {
        removeAllViews()
        addButton("<", -1)
        for (page in 1..totalPage) addButton(page.toString(), page)
        addButton(">", 0)
        changeButtonStatus(1)
    }

    /** Marks [page] as the current page. */
    fun changeButtonStatus(page: Int) {
        currentPage = page
        for (i in 0 until childCount) {
            val button = getChildAt(i) as TextView
            val target = button.tag as Int
            button.isSelected = target == page
            button.isEnabled = when (target) {
                -1 -> page > 1
                0 -> page < totalPage
                else -> true
            }
            button.setTextColor(context.getColor(if (button.isSelected) R.color.text_theme else R.color.color_888888))
        }
    }

    private fun addButton(text: String, page: Int) {
        val density = resources.displayMetrics.density
        addView(TextView(context).apply {
            this.text = text
            tag = page
            gravity = Gravity.CENTER
            setPadding((12 * density).toInt(), (8 * density).toInt(), (12 * density).toInt(), (8 * density).toInt())
            setOnClickListener {
                val target = when (page) {
                    -1 -> currentPage - 1
                    0 -> currentPage + 1
                    else -> page
                }
                if (target in 1..totalPage && target != currentPage) listener?.pageChanged(this@PageControlView, target)
            }
        })
    }
}
