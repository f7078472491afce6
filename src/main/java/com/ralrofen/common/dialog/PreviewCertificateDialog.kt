/*
 * Shows a certificate picture full screen on a black background, using the dialog_preview_photo
 * layout. onCreate installs the view from initView, which makes a tap anywhere close the dialog.
 * When isProduct is false, the image is switched to the marketing certificate before it is shown.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.ralrofen.common.R
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper

class PreviewCertificateDialog(private val mContext: Context,
                               private val isProduct: Boolean = true,
                               private val onClick: () -> Unit = {}) :
    Dialog(mContext, com.ralrofen.libs.R.style.fullscreen_dialog_BlackBg) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(initView())
        Flog.d("onCreate==${javaClass.name}")
    }

    fun initView(): View =
        UIHelper.inflate(mContext, R.layout.dialog_preview_photo).apply {
            click { dismiss() }
            if (!isProduct) {
                changToMarketing(this)
            }
        }

    // Returns the same view it was given, after replacing the iv_certificate drawable.
    private fun changToMarketing(photoView: View) =
        with(photoView) {
            (findViewById<ImageView>(R.id.iv_certificate)).setImageResource(R.drawable.preview_marketing_certificate)
            this
        }
}
