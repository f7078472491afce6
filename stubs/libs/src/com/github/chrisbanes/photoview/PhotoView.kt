package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView

/**
 * Stand-in for PhotoView: an ImageView that shows its picture fitted (no pinch zoom, so [scale]
 * stays 1). Taps reach the attacher's click listener.
 */
open class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    fun interface OnMatrixChangedListener {
        fun onMatrixChanged(rect: RectF)
    }

    inner class PhotoViewAttacher {
        internal var matrixListener: OnMatrixChangedListener? = null

        fun setOnClickListener(listener: View.OnClickListener?) = this@PhotoView.setOnClickListener(listener)
    }

    val attacher = PhotoViewAttacher()

    init {
        scaleType = ScaleType.FIT_CENTER
    }

    val scale: Float get() = 1f

    /** Where the picture is drawn, in view coordinates (empty without a picture). */
    val displayRect: RectF
        get() {
            val d = drawable ?: return RectF()
            val rect = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
            imageMatrix.mapRect(rect)
            return rect
        }

    fun setOnMatrixChangeListener(listener: OnMatrixChangedListener?) {
        attacher.matrixListener = listener
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean =
        super.setFrame(l, t, r, b).also { attacher.matrixListener?.onMatrixChanged(displayRect) }
}
