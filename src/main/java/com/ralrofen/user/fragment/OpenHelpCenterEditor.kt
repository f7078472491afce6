package com.ralrofen.user.fragment

import com.alibaba.android.arouter.facade.Postcard

/** Hands the help-center editor screen the current entry, to start from and to compare with. */
internal class OpenHelpCenterEditor(private val editor: HelpCenterEditor) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        postcard.withString("HELP_CENTER_CONTENT", editor.helperCenterStr)
    }
}
