package com.ralrofen.user.dialog

import android.app.Activity
import com.ralrofen.common.R
import com.ralrofen.common.dialog.CustomAlertDialog2
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.string

/**
 * Presents the VIP concierge service; the positive button opens the live support chat.
 */
class VipConciergeDialog(activity: Activity) : CustomAlertDialog2(activity, {
    title = string(R.string.vip_concierge_title)
    content = string(R.string.vip_concierge_content)
    positiveButton = ActionButton(string(R.string.vip_concierge_contact), click = { go("/liveChat/chatPage") })
    negativeButton = ActionButton(string(R.string.feedback_dialog_later))
})
