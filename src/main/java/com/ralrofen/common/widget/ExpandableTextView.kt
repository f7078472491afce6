/*
 * Shows a text trimmed to limitedMaxLines lines, with a clickable expand action in place of the
 * ellipsis, and animates the view's height when switching to the full text followed by a collapse
 * action. The setters for the text, actions, colors and line limits, as well as measuring and
 * attaching, all go through updateCollapsedDisplayedText. That method lays the text out at the
 * current content width, builds both the collapsed and the expanded text, and shows the one that
 * matches collapsed. No layout is built until the view has a positive content width, so text set
 * earlier only takes effect on the first measure. Both action spans call toggle, which either
 * hands the click to an outside listener or runs the height animation.
 */
package com.ralrofen.common.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.os.Build
import android.text.DynamicLayout
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.ralrofen.common.R
import com.ralrofen.common.extend.MasonLinkMovementMethod
import com.ralrofen.common.util.MasonClickableSpan
import kotlin.math.abs

/**
 * 支持包含点击事件的 [AppCompatTextView]
 * 可自定义内容闭合时末尾显示的可点击文本是展开还是收起
 *
 * 属性定义：
 *      app:expandableEnable="true" => 置为 false 时直接展示无展开效果的文本
 *      app:expandAction="more >>"
 *      app:collapseAction=""
 *      app:limitedMaxLines="6"
 *      app:expandActionColor="@color/color_888888"
 */
class ExpandableTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {
    /**
     * Holds "…", an optional separator and the expand action, in that order. The click and color
     * spans start after the ellipsis.
     */
    private lateinit var expandActionSpannable: SpannableString
    /**
     * Holds the collapse action alone; it is appended after the full text while expanded.
     */
    private lateinit var collapseActionSpannable: SpannableString
    /**
     * Holds the full text plus the collapse action when one applies. It is rebuilt by
     * updateCollapsedDisplayedText and toggle.
     */
    private var expandDisplayedText: CharSequence? = null
    /**
     * Holds the trimmed text ending in the expand action, or originalText itself when everything
     * fits; null until the first layout with a positive width.
     */
    private var collapsedDisplayedText: CharSequence? = null

    /**
     * Holds the expand action laid out on one line at the current width, or on two lines when
     * actionNeedNextLine is set. It is rebuilt only when ctaChanged is true.
     */
    private var expandActionStaticLayout: StaticLayout? = null

    /**
     * JVM names are set on this setter and the ones below so they don't clash with the explicit
     * setOriginalText and setCollapsed functions.
     */
    var originalText: CharSequence = ""
        @JvmName("updateOriginalText")
        set(value) {
            field = value
            if (expandableEnable) {
                updateCollapsedDisplayedText(false)
            } else {
                text = value
            }
        }

    /**
     * Gives Java callers the conventional setter name.
     */
    fun setOriginalText(text: CharSequence) {
        originalText = text
    }

    /**
     * Holds the last height animation, so it can be cancelled on detach or when a new toggle
     * starts.
     */
    private var animator: Animator? = null
    /**
     * Holds the content width of the last layout; onMeasure compares against it to rebuild the
     * text only when the width changes.
     */
    private var oldTextWidth = 0

    private var expandableEnable = true
    private var expandAction = "more >>"
    private var collapseAction = ""
    private var limitedMaxLines = 6
    private var collapseActionColor = 0
    private var expandActionColor = 0
    /**
     * When set, this listener replaces the built-in animation in toggle.
     */
    private var clickListener: (() -> Unit)? = null
    private var expandedListener: (() -> Unit)? = null

    /**
     * Setting this field does not refresh the displayed text; only toggle and
     * updateCollapsedDisplayedText read it.
     */
    var collapsed: Boolean = true
        @JvmName("updateCollapsed") set

    /** The same as [collapsed]. */
    var isCollapsed: Boolean
        get() = collapsed
        @JvmName("updateIsCollapsed") set(value) { collapsed = value }

    /** Shows the text collapsed ([value] true) or expanded. */
    fun setCollapsed(value: Boolean) {
        collapsed = value
    }

    /**
     * Returns the action currently shown at the text's end: the collapse action while expanded,
     * the expand action while collapsed.
     */
    val spanText: SpannableString
        get() {
            return if (expanded) collapseActionSpannable else expandActionSpannable
        }

    val expanded: Boolean
        get() = !collapsed

    /** True while collapsed with more text than is shown. */
    val needExpand: Boolean
        get() = collapsed && collapsedDisplayedText != null && originalText != collapsedDisplayedText

    /** The views showing the text: this view itself. */
    fun getSubViews(): List<android.view.View> = listOf(this)

    /**
     * 当该文本内容最后一行在展开或折叠CTA的前一行时，是否需要在最后一行展开CTA前补充换行符
     */
    private var actionNeedNextLine: Boolean = false

    init {
        // Both action colors default to the same resource color and can be overridden by
        // attributes below.
        collapseActionColor = ContextCompat.getColor(context, R.color.color_888888)
        expandActionColor = ContextCompat.getColor(context, R.color.color_888888)
        ellipsize = TextUtils.TruncateAt.END
        context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView).apply {
            expandableEnable = getBoolean(R.styleable.ExpandableTextView_expandableEnable, true)

            expandAction =
                getString(R.styleable.ExpandableTextView_expandAction) ?: expandAction
            expandActionColor =
                getColor(R.styleable.ExpandableTextView_expandActionColor, expandActionColor)

            collapseAction =
                getString(R.styleable.ExpandableTextView_collapseAction) ?: collapseAction
            collapseActionColor =
                getColor(R.styleable.ExpandableTextView_collapseActionColor, collapseActionColor)

            // Assigning here runs the setter, but the view has no width yet. With expansion
            // enabled nothing happens until measure; with it disabled the text is shown directly.
            originalText =
                getString(R.styleable.ExpandableTextView_originalText) ?: originalText
            limitedMaxLines =
                getInt(R.styleable.ExpandableTextView_limitedMaxLines, limitedMaxLines)

            actionNeedNextLine = getBoolean(R.styleable.ExpandableTextView_actionNeedNextLine, false)

            // getMaxLines reports -1 when lines are unlimited. For example, maxLines 4 with
            // limitedMaxLines 6 throws.
            if (maxLines != -1 && limitedMaxLines > maxLines) {
                throw IllegalStateException(
                    """
                maxLines ($maxLines) must be greater than or equal to limitedMaxLines ($limitedMaxLines). 
                maxLines can be -1 if there is no upper limit for lineCount.
            """.trimIndent()
                )
            }
        }.recycle()
        // Runs after every attribute is read, because setExpandAction depends on
        // actionNeedNextLine and the colors.
        initView()
    }

    private fun initView() {
        // With expansion disabled, the action spannables stay uninitialized, so no method that
        // touches them may run.
        if (!expandableEnable) return
        setOnTouchListener(MasonLinkMovementMethod.getInstance())
        setExpandAction(expandAction)
        setCollapseAction(collapseAction)
        setLimitedMaxLines(limitedMaxLines)
        setExpandActionColor(expandActionColor)
        setCollapseActionColor(collapseActionColor)
    }

    /**
     * An example with selfSign null, actionNeedNextLine false and action "more >>": the result is
     * "…more >>", with the click span covering indices 1 to 8.
     */
    fun setExpandAction(
        action: String, selfSign: String? = null, isUnderline: Boolean = false
    ) {
        // The span skips "…" and selfSign. When selfSign is null, the newline added for
        // actionNeedNextLine falls inside the span.
        val actionStartIndex = "…".length + (selfSign?.length ?: 0)
        val clickableSpan = MasonClickableSpan(expandActionColor,
            isUnderline,
            false) {
            toggle()
        }
        val preSign = selfSign ?: if (actionNeedNextLine) "\n" else ""
        expandActionSpannable = SpannableString("…$preSign$action")
        expandActionSpannable.setSpan(
            clickableSpan, actionStartIndex, expandActionSpannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Passes true because the action text changed, so its single-line layout must be rebuilt.
        updateCollapsedDisplayedText(true)
    }

    fun setCollapseAction(action: String, isUnderline: Boolean = false) {
        val clickableSpan = MasonClickableSpan(
            collapseActionColor,
            isUnderline,
            false) {
            toggle()
        }

        collapseActionSpannable = SpannableString(action)
        collapseActionSpannable.setSpan(clickableSpan,
            0,
            collapseActionSpannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        updateCollapsedDisplayedText(false)
    }

    /**
     * Applies the same maxLines check as init, then rebuilds the collapsed text for the new limit.
     */
    fun setLimitedMaxLines(line: Int) {
        if (maxLines != -1 && line > maxLines) {
            throw IllegalStateException(
                """
                    maxLines ($maxLines) must be greater than or equal to limitedMaxLines ($line). 
                    maxLines can be -1 if there is no upper limit for lineCount.
                """.trimIndent()
            )
        }
        limitedMaxLines = line
        updateCollapsedDisplayedText(false)
    }

    fun setExpandActionColor(color: Int) {
        // Starts after "…" only, so any selfSign gets this color too.
        val actionStartIndex = "…".length
        val colorSpan = ForegroundColorSpan(color)
        expandActionSpannable.setSpan(
            colorSpan,
            actionStartIndex,
            expandActionSpannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        updateCollapsedDisplayedText(true)
    }

    fun setCollapseActionColor(color: Int) {
        val colorSpan = ForegroundColorSpan(color)
        collapseActionSpannable.setSpan(
            colorSpan,
            0,
            collapseActionSpannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        updateCollapsedDisplayedText(false)
    }

    /**
     * The available text width is the measure size minus the compound paddings, which include any
     * drawables.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val textWidth = MeasureSpec.getSize(widthMeasureSpec).minus(compoundPaddingStart)
            .minus(compoundPaddingEnd)
        // Rebuilding the text is skipped while the animation runs, so the animated height is not
        // recomputed mid-run.
        if (textWidth != oldTextWidth && animator?.isRunning != true) {
            oldTextWidth = textWidth
            // The text is replaced before super.onMeasure so the measured height fits the newly
            // trimmed text.
            updateCollapsedDisplayedText(true, textWidth)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Rejects a maxLines below limitedMaxLines; -1 always passes.
     */
    override fun setMaxLines(maxLines: Int) {
        if (maxLines != -1 && limitedMaxLines > maxLines) {
            throw IllegalStateException(
                """
                maxLines ($maxLines) must be greater than or equal to limitedMaxLines ($limitedMaxLines). 
                maxLines can be -1 if there is no upper limit for lineCount.
            """.trimIndent()
            )
        }
        super.setMaxLines(maxLines)
        updateCollapsedDisplayedText(false)
    }

    override fun onDetachedFromWindow() {
        // Stops the height animation so it doesn't keep updating layout params after detach.
        animator?.cancel()
        super.onDetachedFromWindow()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Rebuilds with the current measured width; this does nothing if the view has not been
        // measured yet.
        updateCollapsedDisplayedText(ctaChanged = false)
    }

    /**
     * Always shows ellipses.
     */
    override fun setEllipsize(where: TextUtils.TruncateAt?) {
        super.setEllipsize(TextUtils.TruncateAt.END)
    }

    /** 通过点击事件交给外部处理展开和折叠等功能  */
    fun setClickListener(listener: (() -> Unit)?) {
        clickListener = listener
    }

    /**
     * 监听展开后的回调
     */
    fun setExpandedListener(listener: () -> Unit) {
        expandedListener = listener
    }

    /**
     * Flips between collapsed and expanded. When an outside listener is set, it runs instead and
     * no state changes here.
     */
    fun toggle() {
        if (null != clickListener) {
            clickListener?.invoke()
            return
        }
        // When nothing is hidden, only the flag flips; the displayed text is the same in both
        // states.
        if (originalText == collapsedDisplayedText) {
            collapsed = !collapsed
            return
        }

        // The current height is captured before the text changes, because it is the animation's
        // start value.
        val heightBefore: Int = height
        // re-measure based on the text that is about to be displayed
        expandDisplayedText = SpannableStringBuilder().apply {
            append(originalText)
            if (actionNeedNextLine && !TextUtils.isEmpty(collapseAction)) append("\n")
            append(collapseActionSpannable)
        }
        // Shows the target state's text so that the measure below returns the target height.
        text = if (collapsed) expandDisplayedText else collapsedDisplayedText

        // Keeps the current width exact and leaves the height unconstrained, so measuredHeight is
        // the full height of the target text.
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED)
        )
        val heightAfter: Int = measuredHeight
        // Cancelling runs the previous animation's end listener, which resets its text and height.
        animator?.cancel()

        val animation: ValueAnimator = ValueAnimator.ofInt(heightBefore, heightAfter)
        animation.interpolator = FastOutSlowInInterpolator()

        // The animation takes 2 ms per pixel of height change, capped at 300 ms. A change of 90 px
        // takes 180 ms; a change of 200 px would be 400 ms, so it takes 300 ms.
        val duration = (abs(heightAfter - heightBefore) * 2L).coerceAtMost(300)
        animation.duration = duration
        // Reassigning layoutParams applies each animated height to the layout.
        animation.addUpdateListener { valueAnimator ->
            layoutParams = layoutParams.also {
                it.height = valueAnimator.animatedValue as Int
            }
        }
        // The start listener flips the state; the end listener then picks the final text.
        animation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                super.onAnimationStart(animation)
                // The flag flips only when the animation starts. During either direction the full
                // text shows while the height animates, so collapsing clips it progressively.
                collapsed = !collapsed
                text = expandDisplayedText
                if (!collapsed) {
                    expandedListener?.invoke()
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // After a collapse, the trimmed text is swapped in only now, and the height goes
                // back to wrap_content.
                text = if (collapsed) collapsedDisplayedText else expandDisplayedText
                layoutParams = layoutParams.also {
                    it.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
        })
        animation.start()
        animator = animation
    }

    /**
     * Builds the collapsed text: the original text ellipsized to the laid-out lines,
     * with the ellipsis replaced by the expand action.
     */
    private fun resolveDisplayedText(staticLayout: StaticLayout): CharSequence {
        val textWillDisplay = staticLayout.text
        // Compares the string forms, so differing spans alone never count as truncation.
        if (textWillDisplay.toString() == originalText.toString()) {
            return originalText
        }

        // Adds up the widths actually used by the allowed lines. For example, lines of 300, 280
        // and 310 px give an 890 px budget for the one-line ellipsize below.
        val lineCount = staticLayout.lineCount
        var lineWidthSum = 0
        for (i in 0 until lineCount) {
            lineWidthSum += staticLayout.getLineWidth(i).toInt()
        }

        // Gets text that we can display
        val text =
            TextUtils.ellipsize(originalText, paint, lineWidthSum.toFloat(), TextUtils.TruncateAt.END)
        // The last "…" marks where TextUtils.ellipsize cut the text.
        val ellipsisStartIndex = text.lastIndexOf('…')
        // When no character fits, the collapsed text is the expand action alone.
        if (text == "") {
            return expandActionStaticLayout!!.text
        }
        if (ellipsisStartIndex == -1) {
            return textWillDisplay
        }
        // Replace the ellipsis with the expand action text
        val flattened = SpannableStringBuilder().append(text)
            .replace(ellipsisStartIndex,
                ellipsisStartIndex + 1,
                expandActionStaticLayout!!.text)
        // Replacing one character with the longer action can push the text past the line limit, so
        // characters are trimmed next.
        return maybeRemoveEndingCharacters(staticLayout,flattened)
    }

    /**
     * Deletes characters just before the expand action, one at a time, until the text fits within
     * limitedMaxLines. One extra line is allowed when the action is on its own line.
     */
    private fun maybeRemoveEndingCharacters(
        staticLayout: StaticLayout, spannableStringBuilder: SpannableStringBuilder
    ): SpannableStringBuilder {
        val oneLineWidth: Int = staticLayout.width
        // DynamicLayout reflows as the builder is edited, so lineCount reflects each deletion.
        val displayedLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DynamicLayout.Builder.obtain(
                spannableStringBuilder, paint, oneLineWidth
            ).setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setIncludePad(false)
                .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
                .build()
        } else {
            DynamicLayout(spannableStringBuilder,
                spannableStringBuilder,
                paint,
                oneLineWidth,
                Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMultiplier,
                lineSpacingExtra,
                false)
        }

        // If the action text is not found, index is -1, the loop below is empty, and the text is
        // returned unchanged.
        val expandText = expandActionStaticLayout!!.text.toString()
        val index = spannableStringBuilder.indexOf(expandText)
        val finallyMaxAllowedCharactersRemoved = index - 1
        // Drop characters before the action until the text fits the allowed line count
        for (i in finallyMaxAllowedCharactersRemoved downTo 0) {
            // For example, with a limit of 6 and a candidate that wraps to 7 lines, this deletes
            // index-1, then index-2, and so on until 6 lines remain.
            if (displayedLayout.lineCount <= limitedMaxLines + if (actionNeedNextLine) 1 else 0) {
                break
            }
            spannableStringBuilder.delete(i, i + 1)
        }
        return spannableStringBuilder
    }

    /**
     * By default, the width comes from the last measure minus the compound paddings; onMeasure
     * passes the new width instead.
     */
    private fun updateCollapsedDisplayedText(ctaChanged: Boolean, textWidth: Int = measuredWidth.minus(compoundPaddingStart).minus(compoundPaddingEnd)) {
        if (!expandableEnable) return
        // Returns when there is no width yet, which is the case before the first measure; the text
        // is built once onMeasure reports a width.
        if (textWidth <= 0) {
            return
        }
        val staticLayout = getStaticLayout(limitedMaxLines, originalText, textWidth)
        if (ctaChanged) {
            expandActionStaticLayout = getStaticLayout(1 + if (actionNeedNextLine) 1 else 0,
                expandActionSpannable, textWidth)
        }
        collapsedDisplayedText = resolveDisplayedText(staticLayout)
        // True when the whole text fits, so no collapse action is needed when expanded.
        val collapsedTextWithoutMoreAction =
            (collapsedDisplayedText == originalText)

        val spannableStringBuilder = SpannableStringBuilder().apply {
            append(originalText)
            // The collapse action is added only when expanded and the text was actually trimmed.
            if (!collapsed && !collapsedTextWithoutMoreAction) {
                if (actionNeedNextLine && !TextUtils.isEmpty(collapseAction)) append("\n")
                append(collapseActionSpannable)
            }
        }
        expandDisplayedText = spannableStringBuilder
        text = if (collapsed) collapsedDisplayedText else expandDisplayedText
    }

    /**
     * Uses the view's paint and line spacing so the line breaks match what the view will draw.
     */
    private fun getStaticLayout(
        targetMaxLines: Int, text: CharSequence, textWidth: Int
    ): StaticLayout {
        // Clamps negative widths to zero before building the layout.
        val lineWidth = textWidth.coerceAtLeast(0)
        return StaticLayout.Builder.obtain(text, 0, text.length, paint, lineWidth).setIncludePad(false)
            .setEllipsize(TextUtils.TruncateAt.END).setMaxLines(targetMaxLines)
            .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier).build()
    }
}
