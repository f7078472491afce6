package com.ralrofen.common.dialog

import android.content.Context
import android.view.Gravity
import com.ralrofen.common.R
import com.ralrofen.libs.extend.string

/**
 * Tips for a photo that gets more attention (clear face, alone, recent), shown before the photo
 * picker; [onUpload] runs when the user goes on to pick photos. [canceledOutSide]: a tap outside
 * closes the tips.
 */
class UploadPhotoBetterTipsDialog(context: Context, onUpload: () -> Unit, canceledOutSide: Boolean = true) {

    private val dialog = CustomAlertDialog(
        context,
        title = R.string.upload_photo_better_tips_title.string(),
        content = R.string.upload_photo_better_tips_content.string(),
        rightText = R.string.upload_photo_better_tips_upload.string(),
        leftText = R.string.label_cancel.string(),
        leftBtnColor = R.color.color_666666,
        rightBtnColor = R.color.text_theme,
        contentGravity = Gravity.START,
        isContentAllCaps = false,
        uppercaseContent = false,
        canceledOutSide = canceledOutSide,
        rightAction = onUpload
    )

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()
}
