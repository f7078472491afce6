/*
 * Draws a centred row of small circles and highlights the one worked out from a RecyclerView.
 * attachToAppCenterRecyclerView hooks a scroll listener and an adapter observer onto the list, and
 * both run the same update. The update reads the dot count from AppCenterManager, picks the child
 * nearest the page rectangle, then re-measures and redraws. Attaching again first removes the
 * hooks from the list attached before. Measuring and drawing use the same width formula, so the
 * row fills exactly the width it measured.
 */
package com.ralrofen.common.view.scrollingpagerindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.manager.AppCenterManager

/**
 * A row of dots, one per page of a paged horizontal list; the dot of the page shown is dark.
 */
class ScrollingPagerIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    /**
     * Dots and gaps are both 6 dp; three dots take 3 × 6 + 2 × 6 = 30 dp.
     */
    private val dotSize = 6 * density
    private val dotSpacing = 6 * density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val selectedColor = Color.parseColor("#333333")
    private val normalColor = Color.parseColor("#CCCCCC")

    private var dotCount = 0
    private var current = 0
    private var recyclerView: RecyclerView? = null
    private var scrollListener: RecyclerView.OnScrollListener? = null
    private var dataObserver: RecyclerView.AdapterDataObserver? = null

    /**
     * Follows the app center's "my apps" list, whose adapter repeats the user's apps many times so
     * it can scroll round: the dots are the user's apps and the current one is the item whose left
     * edge is nearest to [pageRect]'s left (where the snap helper lines pages up). With [looping]
     * the adapter position is taken modulo the number of apps.
     */
    fun attachToAppCenterRecyclerView(recyclerView: RecyclerView, pageRect: Rect, looping: Boolean) {
        // Unhooks any earlier list, so two lists cannot both drive the dots.
        detach()
        this.recyclerView = recyclerView
        val update = {
            dotCount = AppCenterManager.getInstance().myAppList.size
            val lm = recyclerView.layoutManager
            var best: View? = null
            var bestDistance = Int.MAX_VALUE
            if (lm != null) {
                // Only children that are laid out are compared, so the search covers the items on
                // screen, not the whole adapter.
                for (i in 0 until lm.childCount) {
                    val child = lm.getChildAt(i) ?: continue
                    // getDecoratedLeft includes item decorations, so the distance is measured from
                    // where the item visibly starts.
                    val distance = Math.abs(lm.getDecoratedLeft(child) - pageRect.left)
                    if (distance < bestDistance) {
                        bestDistance = distance
                        best = child
                    }
                }
            }
            val position = best?.let { recyclerView.getChildAdapterPosition(it) } ?: RecyclerView.NO_POSITION
            if (position != RecyclerView.NO_POSITION && dotCount > 0) {
                // With 5 apps, adapter position 12 gives dot 2 when looping; without looping, any
                // position past the end stays on the last dot.
                current = if (looping) position % dotCount else position.coerceAtMost(dotCount - 1)
            } else if (current >= dotCount) {
                // When no child is found or there are no apps, current is reset only if it no
                // longer fits the dot count.
                current = 0
            }
            requestLayout()
            invalidate()
        }
        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = update()
        }.also { recyclerView.addOnScrollListener(it) }
        dataObserver = object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                // The update is posted, so it runs after this callback returns rather than in the
                // middle of the adapter's change notification.
                recyclerView.post { update() }
            }
        }.also { recyclerView.adapter?.registerAdapterDataObserver(it) }
        // A first update is posted, so the dots are right before any scroll happens.
        recyclerView.post { update() }
    }

    private fun detach() {
        val rv = recyclerView ?: return
        scrollListener?.let { rv.removeOnScrollListener(it) }
        // runCatching absorbs the exception that unregisterAdapterDataObserver throws when the
        // observer is not registered with the current adapter, for example after the adapter was
        // swapped.
        dataObserver?.let { observer -> rv.adapter?.let { runCatching { it.unregisterAdapterDataObserver(observer) } } }
        recyclerView = null
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Zero dots measure as zero width, so the view takes no horizontal room apart from its
        // padding.
        val width = if (dotCount == 0) 0 else (dotCount * dotSize + (dotCount - 1) * dotSpacing).toInt()
        setMeasuredDimension(
            resolveSize(width + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(dotSize.toInt() + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (dotCount == 0) return
        val total = dotCount * dotSize + (dotCount - 1) * dotSpacing
        // x starts at the centre of the first dot, with the whole row centred in the view's width.
        var x = (width - total) / 2 + dotSize / 2
        val y = height / 2f
        for (i in 0 until dotCount) {
            paint.color = if (i == current) selectedColor else normalColor
            canvas.drawCircle(x, y, dotSize / 2, paint)
            x += dotSize + dotSpacing
        }
    }
}
