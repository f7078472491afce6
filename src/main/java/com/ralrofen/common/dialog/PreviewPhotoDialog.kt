/*
 * Displays one picture in a zoomable PhotoView that fills a black full-screen dialog and closes
 * the dialog on a tap. initView builds the view in code, and onCreate sets it as the content.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import com.github.chrisbanes.photoview.PhotoView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.Flog

class PreviewPhotoDialog(private val mContext: Context,
                         private val bitmap: Bitmap? = null,
                         private val resId: Int? = null
) :
    Dialog(mContext, com.ralrofen.libs.R.style.fullscreen_dialog_BlackBg) {

    /** A bundled picture, [resPhotoId]. */
    constructor(mContext: Context, resPhotoId: Int) : this(mContext, null, resPhotoId)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(initView())
        Flog.d("onCreate==${javaClass.name}")
    }

    fun initView(): PhotoView =
        PhotoView(mContext).apply {
            // -1 by -1 is MATCH_PARENT in both directions, so the view fills the dialog.
            layoutParams = ViewGroup.LayoutParams(-1, -1)
            setBackgroundColor(Color.BLACK)
            bitmap?.let {
                setImageBitmap(it)
            }
            // This runs after the bitmap is set, so when both are given the resource wins. With
            // neither, the view stays empty black.
            resId?.let {
                setImageResource(it)
            }
            click { dismiss() }
        }
}
