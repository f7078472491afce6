/*
 * A preview dialog for one photo. The image loads with small rounded corners at high priority, and
 * the buttons shown depend on verifiedAdvance. All setup happens in init, so the layout and click
 * handlers are in place as soon as the dialog is constructed.
 */
package com.ralrofen.user.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import androidx.constraintlayout.widget.Group
import com.bumptech.glide.Priority
import com.ralrofen.common.extend.load
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dimen
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R

class QualitySinglePreviewDialog(
    context: Context,
    photoUrl: String,
    verifiedAdvance: Int = 0,
    onVerifyClick: () -> Unit
) : Dialog(context, com.ralrofen.common.R.style.MasonAppTheme_Dialog) {

    private val ivUserPhoto: ImageView by bind(R.id.ivUserPhoto)
    private val btnCancel: Button by bind(R.id.btnCancel)
    private val btnVerify: Button by bind(R.id.btnVerify)
    private val btnOK: Button by bind(R.id.btnOK)
    private val bottomGroup: Group by bind(R.id.bottomGroup)

    init {
        setContentView(R.layout.dialog_quality_single_preview)
        val cornerSize = ivUserPhoto.dimen(com.ralrofen.common.R.dimen.size_4dp)
        ivUserPhoto.load(
            photoUrl,
            radius = cornerSize,
            priority = Priority.HIGH,
        )
        // A positive verifiedAdvance hides the bottom group and shows only OK. Zero or a negative
        // value keeps the group and hides OK.
        if (verifiedAdvance > 0) {
            bottomGroup.gone()
            btnOK.visible()
        } else {
            btnOK.gone()
        }
        btnOK.click { dismiss() }
        btnCancel.click { dismiss() }
        btnVerify.click {
            // The dialog is dismissed before onVerifyClick runs, so the callback cannot rely on
            // the dialog still being shown.
            dismiss()
            onVerifyClick()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCanceledOnTouchOutside(false)
    }
}
