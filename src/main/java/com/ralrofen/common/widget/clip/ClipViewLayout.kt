package com.ralrofen.common.widget.clip

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.FrameLayout
import android.widget.ImageView

/**
 * Crops a picture to a 3:4 frame in the middle of the view: the picture starts covering the frame
 * and can be moved, pinched and turned by 90 degrees; [clip] cuts out what lies in the frame.
 */
class ClipViewLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val imageView = ImageView(context).apply { scaleType = ImageView.ScaleType.MATRIX }
    private val imageMatrix = Matrix()
    private var bitmap: Bitmap? = null
    private var degrees = 0f
    private var userScale = 1f
    private var lastX = 0f
    private var lastY = 0f
    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = 2 * resources.displayMetrics.density
    }
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val factor = detector.scaleFactor
            userScale *= factor
            imageMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            imageView.imageMatrix = imageMatrix
            return true
        }
    })

    init {
        setWillNotDraw(false)
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** The 3:4 crop frame, in view coordinates. */
    private fun frame(): RectF {
        val margin = 16 * resources.displayMetrics.density
        val w = width - 2 * margin
        val h = height - 2 * margin
        val fw = minOf(w, h * 3 / 4)
        val fh = fw * 4 / 3
        return RectF((width - fw) / 2, (height - fh) / 2, (width + fw) / 2, (height + fh) / 2)
    }

    fun setImageBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        imageView.setImageBitmap(bitmap)
        if (width > 0) fitToFrame() else post { fitToFrame() }
    }

    /** Scales and centres the (turned) picture so that it just covers the frame. */
    private fun fitToFrame() {
        val bmp = bitmap ?: return
        if (width == 0 || height == 0) return
        val frame = frame()
        imageMatrix.reset()
        imageMatrix.postRotate(degrees, bmp.width / 2f, bmp.height / 2f)
        val bounds = RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat())
        imageMatrix.mapRect(bounds)
        val scale = maxOf(frame.width() / bounds.width(), frame.height() / bounds.height())
        imageMatrix.postScale(scale, scale)
        val mapped = RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat()).also { imageMatrix.mapRect(it) }
        imageMatrix.postTranslate(frame.centerX() - mapped.centerX(), frame.centerY() - mapped.centerY())
        imageView.imageMatrix = imageMatrix
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitToFrame()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = event.x; lastY = event.y }
            MotionEvent.ACTION_POINTER_UP -> {
                val i = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(i); lastY = event.getY(i)
            }
            MotionEvent.ACTION_MOVE -> if (!scaleDetector.isInProgress && event.pointerCount == 1) {
                imageMatrix.postTranslate(event.x - lastX, event.y - lastY)
                imageView.imageMatrix = imageMatrix
                lastX = event.x; lastY = event.y
            }
        }
        return true
    }

    override fun onDrawForeground(canvas: Canvas) {
        super.onDrawForeground(canvas)
        if (bitmap != null) canvas.drawRect(frame(), framePaint)
    }

    fun rotateImage() {
        degrees = (degrees + 90) % 360
        userScale = 1f
        fitToFrame()
    }

    /** Back to the picture as first shown: not turned, not moved, not scaled. */
    fun reset() {
        degrees = 0f
        userScale = 1f
        fitToFrame()
    }

    /** How far the user has scaled the picture (1 = not at all). */
    fun oldDist(): Float = userScale

    fun degreesRotated(): Float = degrees

    /** Cuts out the part of the picture inside the frame, at the picture's own resolution. */
    fun clip(): ImageClipData {
        val bmp = bitmap ?: return ImageClipData()
        if (width == 0 || height == 0) return ImageClipData()
        val inverse = Matrix()
        if (!imageMatrix.invert(inverse)) return ImageClipData()
        val frame = frame()
        // Turn the picture first so the frame maps to an upright rectangle of the turned bitmap.
        val turn = Matrix().apply { postRotate(degrees) }
        val turned = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, turn, true)
        val toTurned = Matrix(inverse).apply {
            // bitmap coordinates -> turned bitmap coordinates
            val m = Matrix().apply { postRotate(degrees, bmp.width / 2f, bmp.height / 2f) }
            val shift = RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat()).also { m.mapRect(it) }
            m.postTranslate(-shift.left, -shift.top)
            postConcat(m)
        }
        val src = RectF(frame).also { toTurned.mapRect(it) }
        val left = src.left.toInt().coerceIn(0, turned.width - 1)
        val top = src.top.toInt().coerceIn(0, turned.height - 1)
        val right = src.right.toInt().coerceIn(left + 1, turned.width)
        val bottom = src.bottom.toInt().coerceIn(top + 1, turned.height)
        val crop = Bitmap.createBitmap(turned, left, top, right - left, bottom - top)
        return ImageClipData(crop, crop.width, crop.height)
    }
}
