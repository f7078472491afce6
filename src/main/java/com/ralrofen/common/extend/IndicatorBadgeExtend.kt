package com.ralrofen.common.extend

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.ralrofen.common.R
import com.shizhefei.view.indicator.Indicator
import java.util.WeakHashMap

/*
 * Badges on the tabs of an indicator: a count, a red dot or the "new" image, drawn over a tab's
 * title (R.id.tvIndicator, else the whole tab) at a corner given by a gravity. Each tab holds at
 * most one badge; setting one replaces the last, and a count of 0 clears it. A
 * CustomMasonRecyclerIndicatorView puts the badges back when it binds a tab again.
 */

/**
 * Shows [number] on tab [position] (over 99 as "99+"), or [text] when it is not empty; with
 * [showNumber] false a plain dot stands for the count. [badgeColor] 0 is the default red. The badge
 * sits at the title's [gravity] corner, moved by [offsetX]/[offsetY] px. Nothing shows for 0.
 */
fun Indicator.updateText(
    position: Int,
    number: Int,
    @ColorRes badgeColor: Int = 0,
    text: String = "",
    showNumber: Boolean = true,
    offsetX: Float = 0f,
    offsetY: Float = 0f,
    gravity: Int = Gravity.END or Gravity.TOP,
) {
    val badge = when {
        text.isNotEmpty() -> TabBadge(TabBadge.Kind.TEXT, text, badgeColor, offsetX, offsetY, gravity)
        number <= 0 -> null
        showNumber -> TabBadge(TabBadge.Kind.TEXT, if (number > 99) "99+" else number.toString(), badgeColor, offsetX, offsetY, gravity)
        else -> TabBadge(TabBadge.Kind.DOT, "", badgeColor, offsetX, offsetY, gravity)
    }
    setTabBadge(position, badge)
}

/**
 * Marks chat-room tab [position] as having new messages while [newCount] is above 0: a red dot
 * when [asDot], else the count.
 */
fun Indicator.chatRoomTabUpdateRedText(position: Int, newCount: Int, asDot: Boolean = true) {
    updateText(position, newCount, showNumber = !asDot)
}

/** Shows the unread message count [unread] on tab [position]; 0 clears it. */
fun Indicator.updateTabMessageUnread(position: Int, unread: Int) {
    updateText(position, unread)
}

/**
 * Shows [unread] beside the title of app-center tab [position], in its R.id.tvIndicatorNum when the
 * tab has one, else as a badge; 0 clears it.
 */
fun Indicator.updateAppCenterUnread(position: Int, unread: Int) {
    val text = when {
        unread <= 0 -> null
        unread > 99 -> "99+"
        else -> unread.toString()
    }
    setTabBadge(position, text?.let { TabBadge(TabBadge.Kind.NUM, it, 0, 0f, 0f, Gravity.END or Gravity.TOP) })
}

/** Shows (or with [show] false removes) the "new" image at the top end of tab [position]'s title. */
fun Indicator.updateNewTipsUseImage(position: Int, show: Boolean) {
    setTabBadge(position, if (show) TabBadge(TabBadge.Kind.IMAGE, "", 0, 0f, 0f, Gravity.END or Gravity.TOP) else null)
}

/** Shows (or with [show] false removes) a red "new" dot at the top end of tab [position]'s title. */
fun Indicator.updateNewTips(position: Int, show: Boolean) {
    setTabBadge(position, if (show) TabBadge(TabBadge.Kind.DOT, "", 0, 0f, 0f, Gravity.END or Gravity.TOP) else null)
}

/** The badges set on each indicator, by tab position. */
private val tabBadges = WeakHashMap<Indicator, MutableMap<Int, TabBadge>>()

private fun Indicator.setTabBadge(position: Int, badge: TabBadge?) {
    val badges = tabBadges.getOrPut(this) { HashMap() }
    if (badge == null) badges.remove(position) else badges[position] = badge
    applyTabBadge(position, badge)
}

/** Puts tab [position]'s badge back on its (newly bound) view. */
internal fun Indicator.reapplyTabBadge(position: Int) {
    applyTabBadge(position, tabBadges[this]?.get(position))
}

private fun Indicator.applyTabBadge(position: Int, badge: TabBadge?) {
    val tab = getItemView(position) ?: return
    val numView = tab.findViewById<TextView>(R.id.tvIndicatorNum)
    (tab.getTag(R.id.ind2_tab_badge_tag) as? TabBadge)?.let { old ->
        tab.overlay.remove(old)
        if (old.kind == TabBadge.Kind.NUM && numView != null) {
            numView.text = ""
            numView.visibility = View.GONE
        }
    }
    tab.setTag(R.id.ind2_tab_badge_tag, badge)
    when {
        badge == null -> Unit
        // A count beside the title goes into the tab's own number view when it has one.
        badge.kind == TabBadge.Kind.NUM && numView != null -> {
            numView.text = badge.text
            numView.visibility = View.VISIBLE
        }
        else -> {
            badge.attach(tab)
            tab.overlay.add(badge)
        }
    }
    tab.invalidate()
}

/** A badge drawn in a tab's overlay, placed against the tab's title on every draw. */
private class TabBadge(
    val kind: Kind,
    val text: String,
    @ColorRes val color: Int,
    val offsetX: Float,
    val offsetY: Float,
    val gravity: Int,
) : Drawable() {

    /** TEXT: a pill with text; NUM: a count (beside the title when the tab has R.id.tvIndicatorNum); DOT; IMAGE: the "new" image. */
    enum class Kind { TEXT, NUM, DOT, IMAGE }

    private var host: View? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private var image: Drawable? = null

    fun attach(tab: View) {
        host = tab
        val context = tab.context
        paint.color = ContextCompat.getColor(context, if (color != 0) color else R.color.ind2_tab_badge)
        textPaint.color = ContextCompat.getColor(context, R.color.ind2_tab_badge_text)
        textPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, context.resources.displayMetrics)
        if (kind == Kind.IMAGE) image = ContextCompat.getDrawable(context, R.drawable.icon_new_tip)
        setBounds(0, 0, tab.width, tab.height)
    }

    override fun draw(canvas: Canvas) {
        val tab = host ?: return
        val density = tab.resources.displayMetrics.density
        val anchor = tab.findViewById<View>(R.id.tvIndicator) ?: tab
        // The title's box in the tab's coordinates.
        var left = 0f
        var top = 0f
        var view: View = anchor
        while (view !== tab) {
            left += view.left + view.translationX
            top += view.top + view.translationY
            view = view.parent as? View ?: break
        }
        val anchorBox = RectF(left, top, left + anchor.width, top + anchor.height)
        val (width, height) = when (kind) {
            Kind.DOT -> 8 * density to 8 * density
            Kind.IMAGE -> (image?.intrinsicWidth?.toFloat() ?: 12 * density) to (image?.intrinsicHeight?.toFloat() ?: 12 * density)
            Kind.TEXT, Kind.NUM -> {
                val h = textPaint.textSize + 6 * density
                maxOf(h, textPaint.measureText(text) + 8 * density) to h
            }
        }
        val horizontal = Gravity.getAbsoluteGravity(gravity, tab.layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK
        val x = when (horizontal) {
            Gravity.LEFT -> anchorBox.left - width / 2 + offsetX
            Gravity.CENTER_HORIZONTAL -> anchorBox.centerX() - width / 2 + offsetX
            else -> anchorBox.right - width / 2 - offsetX
        }
        val y = when (gravity and Gravity.VERTICAL_GRAVITY_MASK) {
            Gravity.BOTTOM -> anchorBox.bottom - height / 2 - offsetY
            Gravity.CENTER_VERTICAL -> anchorBox.centerY() - height / 2 + offsetY
            else -> anchorBox.top - height / 2 + offsetY
        }
        // Kept inside the tab, whose bounds clip its overlay.
        val bx = x.coerceIn(0f, maxOf(0f, tab.width - width))
        val by = y.coerceIn(0f, maxOf(0f, tab.height - height))
        val box = RectF(bx, by, bx + width, by + height)
        when (kind) {
            Kind.IMAGE -> image?.let {
                it.setBounds(box.left.toInt(), box.top.toInt(), box.right.toInt(), box.bottom.toInt())
                it.draw(canvas)
            }
            Kind.DOT -> canvas.drawOval(box, paint)
            Kind.TEXT, Kind.NUM -> {
                canvas.drawRoundRect(box, height / 2, height / 2, paint)
                val baseline = box.centerY() - (textPaint.descent() + textPaint.ascent()) / 2
                canvas.drawText(text, box.centerX(), baseline, textPaint)
            }
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
