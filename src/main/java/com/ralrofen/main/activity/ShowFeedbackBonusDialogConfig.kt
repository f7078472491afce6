/*
 * Fills an EarnFeedBackBonusDialog with a title, body text and two buttons, reading every label
 * from the common string resources. The positive button is wired to GiveFeedbackClick and the
 * negative one to MaybeLaterClick, and each call creates fresh ActionButton objects for both.
 */
package com.ralrofen.main.activity

import com.ralrofen.common.dialog.EarnFeedBackBonusDialog
import com.ralrofen.libs.extend.string

internal object ShowFeedbackBonusDialogConfig : Function1<EarnFeedBackBonusDialog, Unit> {
    override fun invoke(dialog: EarnFeedBackBonusDialog) {
        dialog.title = com.ralrofen.common.R.string.label_enjoy_our_app_tip.string()

        dialog.content = com.ralrofen.common.R.string.label_enjoy_our_app.string()

        dialog.positiveButton = EarnFeedBackBonusDialog.ActionButton().also {
            it.text = com.ralrofen.common.R.string.label_dialog_give_feedback.string()
            it.click = GiveFeedbackClick
        }

        dialog.negativeButton = EarnFeedBackBonusDialog.ActionButton().also {
            it.text = com.ralrofen.common.R.string.maybe_later.string()
            it.click = MaybeLaterClick
        }
    }
}
