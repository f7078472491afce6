/*
 * Shows a row of circular avatar images loaded from URLs, with each avatar overlapping its left
 * neighbour by marginSize. setUrls copies the list and rebuilds the children through setViews.
 * setViews inflates one item per URL, up to maxNum. When URLs were cut off, it blurs the last
 * shown avatar and reveals its "more" marker. onMeasure and onLayout then wrap the children into
 * rows like a flow layout, taking marginSize off each child's advance so that neighbours overlap.
 */
package com.ralrofen.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.ralrofen.common.R
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.glideTransform.BlurTransformation
import kotlin.math.max

/**
 * @desc: 点赞列表
 */
class PraiseLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    /**
     * Holds the URLs currently shown. setViews may replace it with its first maxNum entries.
     */
    private var allUrls = mutableListOf<String>()
    /**
     * Caps the number of avatars shown.
     */
    private var maxNum = 10
    /**
     * Horizontal overlap in pixels between neighbouring avatars. It is subtracted from each
     * child's advance in onLayout and layoutRow, and from the measured width in onMeasure.
     */
    private var marginSize = 12.dp2Px()


    /**
     * 设置urls
     */
    fun setUrls(urls: List<String>) {
        // Copies the caller's elements rather than keeping their list, so later changes to that
        // list do not alter what is shown.
        allUrls.clear()
        allUrls.addAll(urls)
        setViews()
    }

    /**
     * Does not rebuild the children, so the new cap only applies on the next setUrls. Zero or
     * negative input resets the cap to 10.
     */
    fun setMaxNum(num: Int) {
        if (num < 1) maxNum = 10
        else maxNum = num
    }

    private fun setViews() {
        removeAllViews()
        // Checked before truncating. For example, 12 URLs with maxNum 10 keep the first 10 and
        // mark index 9 as the "more" avatar.
        val isMore = allUrls.size > maxNum
        if (isMore) allUrls = allUrls.subList(0, maxNum)
        var min = allUrls.size + 1
        allUrls.forEachIndexed { index, url ->
            val view = LayoutInflater.from(context).inflate(R.layout.item_praise, this, false)
            // Z values rise from -(n+1). For 3 avatars they are -4, -3 and -2, so each later
            // avatar draws above the earlier one it overlaps.
            view.translationZ = -min.toFloat()
            val iv = view.findViewById<ImageView>(R.id.iv)
            min--
            val glideRequest = Glide.with(iv)
                .asBitmap()
                .format(DecodeFormat.PREFER_RGB_565)
                .placeholder(R.drawable.svg_man_circle)
                .error(R.drawable.svg_man_circle)
                .load(url)
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
            // Blur runs before CircleCrop in the MultiTransformation, so the blurred bitmap still
            // ends up round.
            if (isMore && index == maxNum - 1) {
                // the last visible avatar is blurred and covered by the "more" marker
                glideRequest.transform(
                    MultiTransformation(
                        listOf(
                            BlurTransformation(10),
                            CircleCrop()
                        )
                    )
                )
                val ivBlur = view.findViewById<View>(R.id.more)
                ivBlur.visible()
                val viewBg = view.findViewById<View>(R.id.view_circle_bg)
                viewBg.visible()
                view.findViewById<ImageView>(R.id.iv)
                    .setPadding(1.dp2Px(), 1.dp2Px(), 1.dp2Px(), 1.dp2Px())
            } else {
                val ivBlur = view.findViewById<View>(R.id.more)
                ivBlur.gone()
                val viewBg = view.findViewById<View>(R.id.view_circle_bg)
                viewBg.gone()
                view.findViewById<ImageView>(R.id.iv)
                    .setPadding(1.dp2Px(), 1.dp2Px(), 1.dp2Px(), 1.dp2Px())
                glideRequest.transform(CircleCrop())
            }
            glideRequest.into(iv)

            addView(view)
        }
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val modeW = MeasureSpec.getMode(widthMeasureSpec)
        val sizeW = MeasureSpec.getSize(widthMeasureSpec)
        val modeH = MeasureSpec.getMode(heightMeasureSpec)
        val sizeH = MeasureSpec.getSize(heightMeasureSpec)

        var lineWidth = 0
        var lineHeight = 0
        var realHeight = 0
        var realWidth = 0
        val size = childCount
        for (i in 0 until size) {
            val child = getChildAt(i)
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // The cast only succeeds because generateLayoutParams gives children inflated from XML
            // a MarginLayoutParams.
            val lp = child.layoutParams as MarginLayoutParams
            val childWidth = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val childHeight: Int = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // Rows break when the full, un-overlapped child widths exceed the content width. The
            // overlap is only taken off after the loop.
            if (lineWidth + childWidth > sizeW - paddingLeft - paddingRight) {
                realHeight += lineHeight
                realWidth = max(realWidth, lineWidth)
                lineHeight = childHeight
                lineWidth = childWidth
            } else {
                lineWidth += childWidth
                lineHeight = max(lineHeight, childHeight)
            }
            // The wrap branch never closes the last row, so its width and height are added here.
            if (i == size - 1) {
                realWidth = max(lineWidth, realWidth)
                realHeight += lineHeight
            }
        }
        // children overlap by marginSize, so the total width shrinks accordingly
        val gap = marginSize * (size - 1)
        // With no children, gap is -marginSize and is clamped to 0. Example: three 40 px children
        // with a 12 px overlap give realWidth 120, minus a gap of 24, so 96 plus padding. In
        // EXACTLY mode the gap is also taken off the given width.
        setMeasuredDimension(
            if (modeW == MeasureSpec.EXACTLY) {
                sizeW - if (gap < 0) 0 else gap
            } else {
                realWidth - (if (gap < 0) 0 else gap) + paddingLeft + paddingRight
            },
            if (modeH == MeasureSpec.EXACTLY) sizeH else realHeight + paddingTop + paddingBottom
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width: Int = width
        var lineWidth = 0
        var lineHeight = 0
        var lineViews: MutableList<View> = mutableListOf()
        var top = paddingTop
        val sizeW = childCount
        for (i in 0 until sizeW) {
            val child = getChildAt(i)
            val lp = child.layoutParams as MarginLayoutParams
            val childWidth = child.measuredWidth
            val childHeight = child.measuredHeight
            // The running lineWidth already has marginSize removed per child, which matches the
            // advance used in layoutRow.
            if (lineWidth + childWidth + lp.leftMargin + lp.rightMargin > width - paddingRight - paddingLeft) {
                // A row is laid out only once the next child no longer fits. The final row is laid
                // out after the loop.
                layoutRow(lineViews, top)
                top += lineHeight
                lineViews = mutableListOf()
                lineWidth = 0
                lineHeight = childHeight + lp.topMargin + lp.bottomMargin
            }
            lineWidth += childWidth + lp.leftMargin + lp.rightMargin - marginSize
            lineHeight = max(lineHeight, childHeight + lp.topMargin + lp.bottomMargin)
            lineViews.add(child)
        }
        layoutRow(lineViews, top)
    }

    private fun layoutRow(lineViews: List<View>, top: Int) {
        var left = paddingLeft
        lineViews.forEach {
            // GONE children take no space and do not advance left.
            if (it.visibility != View.GONE) {
                val lp = it.layoutParams as MarginLayoutParams
                val lc = left + lp.leftMargin
                val tc = top + lp.topMargin
                val rc = lc + it.measuredWidth
                val bc = tc + it.measuredHeight
                it.layout(lc, tc, rc, bc)
                // The next avatar starts marginSize pixels before this one ends, which produces
                // the overlap.
                left += (it.measuredWidth + lp.leftMargin + lp.rightMargin - marginSize)
            }
        }
    }

    /**
     * LayoutInflater.inflate with this view as root calls this method, so item_praise children get
     * the MarginLayoutParams that onMeasure and onLayout cast to.
     */
    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams {
        return MarginLayoutParams(context, attrs)
    }

}
