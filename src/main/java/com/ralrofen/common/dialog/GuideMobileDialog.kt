package com.ralrofen.common.dialog

import android.content.Context
import com.ralrofen.common.R
import com.ralrofen.libs.extend.string

/**
 * Tells the user that upgrading is not offered in this app and must be done on the mobile web site.
 */
class GuideMobileDialog(context: Context) {

    private val dialog = CustomAlertDialog(
        context,
        title = R.string.guide_mobile_title.string(),
        content = R.string.guide_mobile_content.string(),
        rightText = R.string.label_ok.string(),
        rightBtnColor = R.color.text_theme,
        isContentAllCaps = false
    )

    fun show() = dialog.show()
}
