/*
 * Shows a full-screen dialog on a black background that pages through the photo paths with a
 * ViewPager2, one fit-centred image per page. onCreate builds the pager and its inline adapter,
 * jumps to the clamped start page without animation, and then can lay a "more" button over the
 * top-end corner. Tapping any page closes the dialog. The "more" button passes the shown index to
 * the callback and closes the dialog only when the callback returns true.
 */
package com.ralrofen.common.widget.preview

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.R
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px

/**
 * Full-screen preview of the photos picked for a new post, opened at [startPosition]. Tapping a
 * photo closes it; the "more" button (when [showMore]) hands the shown index to [onClickDone],
 * which closes the preview by returning true.
 */
class AddPicturePreviewDialog(
    context: Context,
    private val photos: List<String>,
    private val startPosition: Int,
    private val showMore: Boolean = true,
    private val onClickDone: (Int) -> Boolean = { true },
) : Dialog(context, R.style.PicturePreviewDialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pager = ViewPager2(context)
        pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                ImageView(parent.context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as ImageView).load(photos[position])
                holder.itemView.click { dismiss() }
            }

            override fun getItemCount() = photos.size
        }
        // Clamps the start index into the list: 5 with 3 photos becomes 2, and an empty list gives
        // 0. Passing false jumps to that page without a scroll animation.
        pager.setCurrentItem(startPosition.coerceIn(0, (photos.size - 1).coerceAtLeast(0)), false)
        val root = FrameLayout(context)
        root.setBackgroundColor(android.graphics.Color.BLACK)
        root.addView(pager, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        if (showMore) {
            val more = ImageView(context).apply {
                setImageResource(R.drawable.icon_more)
                // Reads pager.currentItem at tap time, so the callback gets the page shown then,
                // not the start position.
                click { if (onClickDone(pager.currentItem)) dismiss() }
            }
            // A square 48 dp button, converted to pixels.
            val size = 48.dp2Px(context)
            root.addView(more, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END))
        }
        setContentView(root)
        // Sets the window to match the parent in both directions, so the black root fills the
        // screen.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
