/*
 * Keeps a small stack of views from an Adapter, with the card at curPositon on top, and lets the
 * user drag it off. Touches go through onInterceptTouchEvent and onTouchEvent into moveCard. On
 * release the card either flies out, which advances curPositon and rebuilds the stack, or springs
 * back. isSelectedAnimationRunning is shared by all animations and blocks touches and further
 * select calls until each one ends. Adapter data changes and adapter replacement both rebuild the
 * stack through refreshCard.
 */
package widget.swipeFlingView

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.database.DataSetObserver
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.Adapter
import android.widget.FrameLayout
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A stack of swipe cards filled from an [Adapter]: the card of [curPositon] lies on top, the next
 * few below it, each a little smaller. Dragging the top card reports the progress
 * (-1 = fully left .. 1 = fully right) through [OnSwipeFlingListener.onScroll]; released past a
 * quarter of the width it flies out (if the listener allows that side), otherwise it springs
 * back. A tap on the top card reports it through [OnItemClickListener].
 * Exit callbacks get the new [curPositon] as index, so the card that left is index - 1.
 */
class SwipeFlingView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    fun interface OnItemClickListener {
        fun onItemClicked(itemPosition: Int, dataObject: Any?)
    }

    interface OnSwipeFlingListener {
        fun canLeftCardExit(): Boolean
        fun canRightCardExit(): Boolean
        fun onAdapterEmpty()
        /** Called for every card laid out: [pos] is its child index (0 = deepest) of [childCount]. */
        fun setChildView(childView: View, pos: Int, childCount: Int)
        /** A new card came to the top (after an exit, a rewind or new data). */
        fun onTopCardViewFinish()
        fun onScroll(selectedView: View, scrollProgressPercent: Float, triggerByTouchMove: Boolean)
        fun onRightCardExit(view: View, index: Int, triggerByTouchMove: Boolean)
        fun onLeftCardExit(view: View, index: Int, triggerByTouchMove: Boolean)
        /** The drag ended (the card leaves or springs back). */
        fun onPreCardExit()
    }

    companion object {
        /**
         * At most this many cards are built at once; refreshCard adds the deepest first, so the
         * top card is the last child.
         */
        private const val MAX_VISIBLE = 4
        /**
         * Each level below the top is 4% smaller: with four cards the deepest is scaled to 0.88.
         */
        private const val SCALE_STEP = 0.04f
        /**
         * Rotation in degrees at progress ±1, that is, when the card is half the view's width off
         * centre.
         */
        private const val MAX_ROTATION = 15f
        /**
         * CLICK_ANIM_MS is used for select calls made with isClick; OTHER_ANIM_MS for drags,
         * spring-backs and other calls.
         */
        private const val CLICK_ANIM_MS = 350L
        private const val OTHER_ANIM_MS = 250L
    }

    /** Adapter position of the top card. */
    var curPositon: Int = 0
        private set

    /** True while a card flies out, springs back or comes back. */
    var isSelectedAnimationRunning: Boolean = false
        private set

    var adapter: Adapter? = null
        set(value) {
            field?.unregisterDataSetObserver(dataObserver)
            field = value
            value?.registerDataSetObserver(dataObserver)
            // A new adapter starts again from its first item.
            curPositon = 0
            refreshCard()
            notifyTopCard()
        }

    private var itemClickListener: OnItemClickListener? = null
    private var flingListener: OnSwipeFlingListener? = null
    private var verticalOffset = false
    /**
     * Distance in pixels a finger must move before a touch counts as a drag rather than a tap.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    private var downX = 0f
    private var downY = 0f
    private var dragging = false
    private var tracking = false

    private val dataObserver = object : DataSetObserver() {
        override fun onChanged() {
            refreshCard()
            notifyTopCard()
        }

        // An invalidated adapter only rebuilds; no top-card callback follows.
        override fun onInvalidated() {
            refreshCard()
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        itemClickListener = listener
    }

    fun setOnSwipeFlingListener(listener: OnSwipeFlingListener?) {
        flingListener = listener
    }

    /** Offsets the cards below the top one downwards so their edges show under it. */
    fun setCardVerticalOffset(offset: Boolean) {
        verticalOffset = offset
        layoutStack()
    }

    /** Rebuilds the visible cards from the adapter (new data, or a changed look). */
    fun refreshCard() {
        removeAllViews()
        val total = count()
        // Clamps the position when the adapter shrank: with 3 items and curPositon 5 it becomes 3,
        // leaving no top card.
        if (curPositon > total) curPositon = total
        val end = min(curPositon + MAX_VISIBLE, total)
        // Deepest first: with curPositon 2 and 10 items, positions 5, 4, 3 and 2 are added, so
        // position 2 is child 3, on top. Views are built fresh, with no convertView, on every
        // rebuild.
        for (position in end - 1 downTo curPositon) {
            val view = adapter!!.getView(position, null, this)
            addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        }
        layoutStack()
        for (i in 0 until childCount) {
            flingListener?.setChildView(getChildAt(i), i, childCount)
        }
    }

    /** Throws the top card out to the right, as if swiped. */
    fun selectRight(isClick: Boolean = false) {
        // Does nothing when there is no top card or another animation is running.
        val top = topCard() ?: return
        if (isSelectedAnimationRunning) return
        flingListener?.onPreCardExit()
        // byTouch is false, so the exit callbacks can tell a programmatic swipe from a finger one.
        flyOut(top, true, false, if (isClick) CLICK_ANIM_MS else OTHER_ANIM_MS)
    }

    /** Throws the top card out to the left, as if swiped. */
    fun selectLeft(isClick: Boolean = false) {
        val top = topCard() ?: return
        if (isSelectedAnimationRunning) return
        flingListener?.onPreCardExit()
        flyOut(top, false, false, if (isClick) CLICK_ANIM_MS else OTHER_ANIM_MS)
    }

    /** Brings the card that left last back on top (rewind). */
    fun selectComeBackCard(isClick: Boolean = false) {
        // There is nothing to rewind at position 0.
        if (curPositon <= 0 || isSelectedAnimationRunning) return
        // The position is stepped back before the rebuild, so the returning card is built as the
        // top child.
        curPositon--
        refreshCard()
        val top = topCard() ?: return
        isSelectedAnimationRunning = true
        // The card slides in from one full width off the left edge, tilted at -15 degrees at the
        // start, and is not reported through onScroll.
        val from = -width.toFloat()
        ValueAnimator.ofFloat(from, 0f).apply {
            duration = if (isClick) CLICK_ANIM_MS else OTHER_ANIM_MS
            addUpdateListener {
                val x = it.animatedValue as Float
                moveCard(top, x, 0f)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    isSelectedAnimationRunning = false
                    moveCard(top, 0f, 0f)
                    // onTopCardViewFinish comes only after the card has settled.
                    notifyTopCard()
                }
            })
        }.start()
    }

    private fun count(): Int = adapter?.count ?: 0

    /**
     * The top card is the last child, and only while curPositon still points at an item.
     */
    private fun topCard(): View? = if (childCount > 0 && curPositon < count()) getChildAt(childCount - 1) else null

    private fun notifyTopCard() {
        if (curPositon < count()) flingListener?.onTopCardViewFinish()
    }

    /** Scales the cards under the top one a little smaller per level. */
    private fun layoutStack() {
        val n = childCount
        for (i in 0 until n) {
            // Depth 0 is the top card; the layout also clears any drag translation and rotation.
            val depth = n - 1 - i
            val child = getChildAt(i)
            val scale = 1f - SCALE_STEP * depth
            child.scaleX = scale
            child.scaleY = scale
            child.translationX = 0f
            child.rotation = 0f
            // With the offset each level sits 8 dp lower, for example 16 dp for depth 2.
            child.translationY = if (verticalOffset) depth * resources.displayMetrics.density * 8 else 0f
        }
    }

    private fun progressOf(dx: Float): Float {
        // Half the width maps to full progress; the 1 px floor avoids dividing by zero before
        // layout. On a 1080 px view, dx = 270 gives 0.5.
        val half = max(width / 2f, 1f)
        return (dx / half).coerceIn(-1f, 1f)
    }

    private fun moveCard(card: View, dx: Float, dy: Float) {
        card.translationX = dx
        card.translationY = dy
        // Rotation follows horizontal movement only: at 0.5 progress the card tilts 7.5 degrees.
        card.rotation = progressOf(dx) * MAX_ROTATION
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // With no top card or a running animation, the children keep the touch.
        if (topCard() == null || isSelectedAnimationRunning) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                dragging = false
                tracking = true
            }
            MotionEvent.ACTION_MOVE -> {
                // A move past the slop in either direction takes the gesture from the children and
                // stops ancestors from intercepting the rest of it.
                if (tracking && (abs(ev.x - downX) > touchSlop || abs(ev.y - downY) > touchSlop)) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val top = topCard() ?: return false
        // Touches during an animation are refused, so a card in flight cannot be grabbed.
        if (isSelectedAnimationRunning) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                dragging = false
                tracking = true
                // Claiming the down is needed to receive the rest of the gesture when no child
                // took it.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!tracking) return false
                val dx = event.x - downX
                val dy = event.y - downY
                if (!dragging && (abs(dx) > touchSlop || abs(dy) > touchSlop)) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (dragging) {
                    moveCard(top, dx, dy)
                    flingListener?.onScroll(top, progressOf(dx), true)
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!tracking) return false
                tracking = false
                val dx = event.x - downX
                if (!dragging) {
                    // A tap without a drag reports the top item on up; a cancel without a drag
                    // does nothing.
                    if (event.actionMasked == MotionEvent.ACTION_UP) {
                        performClick()
                        itemClickListener?.onItemClicked(curPositon, adapter?.getItem(curPositon))
                    }
                    return true
                }
                dragging = false
                flingListener?.onPreCardExit()
                // On a 1080 px view the card must be released more than 270 px sideways to leave.
                val threshold = width / 4f
                when {
                    // A null listener counts as allowing the exit; a refusing listener makes the
                    // card spring back.
                    dx > threshold && flingListener?.canRightCardExit() != false -> flyOut(top, true, true, OTHER_ANIM_MS)
                    dx < -threshold && flingListener?.canLeftCardExit() != false -> flyOut(top, false, true, OTHER_ANIM_MS)
                    else -> springBack(top)
                }
                return true
            }
        }
        return false
    }

    override fun performClick(): Boolean = super.performClick()

    private fun springBack(card: View) {
        isSelectedAnimationRunning = true
        val startX = card.translationX
        val startY = card.translationY
        ValueAnimator.ofFloat(1f, 0f).apply {
            duration = OTHER_ANIM_MS
            addUpdateListener {
                val f = it.animatedValue as Float
                moveCard(card, startX * f, startY * f)
                // Progress is reported back toward 0 during the return, with triggerByTouchMove
                // false.
                flingListener?.onScroll(card, progressOf(startX * f), false)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    isSelectedAnimationRunning = false
                    // Laying out the stack again clears any leftover offset and rotation.
                    layoutStack()
                }
            })
        }.start()
    }

    private fun flyOut(card: View, right: Boolean, byTouch: Boolean, durationMs: Long) {
        isSelectedAnimationRunning = true
        val startX = card.translationX
        val startY = card.translationY
        // The card ends 1.5 widths from centre, so it is fully off screen even with its rotation;
        // any vertical drag offset is kept.
        val endX = (if (right) 1.5f else -1.5f) * max(width, 1)
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = durationMs
            addUpdateListener {
                val f = it.animatedValue as Float
                val x = startX + (endX - startX) * f
                moveCard(card, x, startY)
                flingListener?.onScroll(card, progressOf(x), false)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    isSelectedAnimationRunning = false
                    // The position moves on and the stack is rebuilt before the exit callback. The
                    // index passed is therefore the next card's, and the card that left, passed as
                    // view, is no longer a child.
                    curPositon++
                    refreshCard()
                    if (right) {
                        flingListener?.onRightCardExit(card, curPositon, byTouch)
                    } else {
                        flingListener?.onLeftCardExit(card, curPositon, byTouch)
                    }
                    // Either a new top card is announced or, once every item is used,
                    // onAdapterEmpty is called.
                    if (curPositon < count()) {
                        notifyTopCard()
                    } else {
                        flingListener?.onAdapterEmpty()
                    }
                }
            })
        }.start()
    }
}
