/*
 * Full-screen dialog stating that userEntity's profile picture has been verified, with the avatar
 * drawn as a circle. Views are bound through bind, so setContentView must run in init before any
 * of them is touched. The verify button is shown only when a signed-in user exists and is not yet
 * verified. Tapping it closes the dialog and then routes to ID verification.
 */
package com.ralrofen.profile.dialog

import android.app.Dialog
import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R
import java.util.Locale

class UserVerifiedDialog(
    mContext: Context,
    val userEntity: UserEntity
) : Dialog(
    mContext,
    com.ralrofen.libs.R.style.fullscreen_dialog_BlackBg
) {
    private val content: TextView by bind(R.id.content)
    private val tips: TextView by bind(R.id.tips)
    private val cancel: ImageView by bind(R.id.cancel)
    private val verify: ImageView by bind(R.id.verifyBtn)//跳转至verify
    private val avatar: ImageView by bind(R.id.ivAvatar)

    init {
        setContentView(R.layout.dialog_user_verified)
        cancel.click {
            dismiss()
        }
        verify.click {
            dismiss()
            go("/user/verifyId")
        }
        //获取用户信息判断是否需要显示跳转验证按钮
        UserManager.getInstance().apply {
            // With no signed-in user, false is passed, the same as for an already verified user.
            verify.visible(this.user != null && !user!!.isVerified)
        }
        avatar.load(userEntity.avatar, isCircle = true, radius = 0)
        // Locale.ROOT keeps the upper-casing the same on every device locale, so a Turkish locale,
        // for example, does not change how "i" is converted.
        content.text =
            userEntity.username.uppercase(Locale.ROOT) + "'s profile picture has been verified by ${string(com.ralrofen.common.R.string.app_short_name)}."

        tips.text = "Verified by ${string(com.ralrofen.common.R.string.app_short_name)}"

    }
}
