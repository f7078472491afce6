/*
 * Shows a tip dialog, sized to 90% of the screen width, that appears before a chat room is
 * created. Its pay button opens the upgrade screen tagged "CREATE_CHAT_ROOM_PAY" and then closes
 * the dialog, while the close button or a tap outside only dismisses it.
 */
package com.ralrofen.common.topicroom

import android.app.Dialog
import android.content.Context
import android.view.View
import com.ralrofen.common.R
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper

class CreateChatRoomTipDialog(context: Context) :
    Dialog(context, R.style.MasonAppTheme_Dialog) {
    init {
        UIHelper.inflate(context, R.layout.dialog_create_chat_room_tip).also {
            setContentView(it)

            // On a 1080 px wide screen this gives 972 px.
            val width = (ScreenUtil.getScreenWidth() * 0.9).toInt()
            window?.attributes?.width = width
            // Assigning the attributes back to the window is what makes it apply the new width;
            // changing the field alone does not.
            window?.attributes = window?.attributes
            findViewById<View>(R.id.tvCreateChatRoomTipPay).click {
                goUpgrade(openFrom = "CREATE_CHAT_ROOM_PAY")
                this.dismiss()
            }
            findViewById<View>(R.id.closeBtn).click {
                this.dismiss()
            }
            setCanceledOnTouchOutside(true)
        }
    }
}
