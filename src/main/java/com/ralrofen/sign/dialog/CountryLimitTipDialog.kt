package com.ralrofen.sign.dialog

import android.content.Context
import com.ralrofen.common.R
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.libs.extend.string

/** Tells that the service is not offered in the user's country; [onConfirm] runs on OK. */
class CountryLimitTipDialog(context: Context, onConfirm: () -> Unit) {

    private val dialog = CustomAlertDialog(
        context,
        title = R.string.country_limit_tip_title.string(),
        content = R.string.country_limit_tip_content.string(),
        rightText = R.string.label_ok.string(),
        rightBtnColor = R.color.text_theme,
        isContentAllCaps = false,
        uppercaseContent = false,
        canceledOutSide = false,
        rightAction = onConfirm
    )

    fun show() = dialog.show()
}
