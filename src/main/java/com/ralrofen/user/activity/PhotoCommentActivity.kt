/*
 * Hosts a photo comment fragment under a toolbar and guards against leaving while a comment is
 * being typed. The intent extras are copied into the fragment's arguments. The toolbar back icon
 * and the system back key both leave only when the comment box holds nothing but whitespace.
 * Otherwise they show a warning dialog, and its callback finishes the screen.
 */
package com.ralrofen.user.activity

import android.os.Bundle
import android.widget.EditText
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.user.R
import com.ralrofen.user.fragment.PhotoCommentFragment
import com.shuyu.gsyvideoplayer.GSYVideoManager

@Route(path = "/user/photoComment")
class PhotoCommentActivity : BaseActivity() {

    private val commentInput by bind<EditText>(R.id.et_comment)

    override fun getLayoutId() = R.layout.activity_photo_comment

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            // All whitespace is removed, so "  \n " counts as empty and leaves at once, while " a
            // " becomes "a" and brings up the warning.
            val trimText = commentInput.text.replace("\\s".toRegex(), "")
            if (trimText.isEmpty()) {
                finish()
            } else {
                showWarnDialog()
            }
        }
        toolbar.center(getString(com.ralrofen.common.R.string.label_comment_title))
        addContent()
    }

    private fun addContent() {
        supportFragmentManager.beginTransaction().replace(R.id.lnlContent, PhotoCommentFragment().apply {
            arguments = Bundle().apply {
                putInt("key_profile_id",
                    intent.getIntExtra("key_profile_id", UserManager.instance.user?.userId?.toInt() ?: 0))
                putBoolean("key_from_preview", intent.getBooleanExtra("key_from_preview", false))
                putString("key_attach_id", intent.getStringExtra("key_attach_id"))
                putString("key_photo", intent.getStringExtra("key_photo"))
                putString("user_entity", intent.getStringExtra("user_entity"))
            }
        }).commitAllowingStateLoss()
    }

    override fun onBackPressed() {
        val trimText = commentInput.text.replace("\\s".toRegex(), "")
        if (trimText.isEmpty()) {
            // Leave full-screen video playback first, if active
            if (GSYVideoManager.backFromWindowFull(this)) {
                return
            }
            super.onBackPressed()
        } else {
            showWarnDialog()
        }
    }

    private fun showWarnDialog() {
        CustomAlertDialog.getCommentTipsDialog(this@PhotoCommentActivity) { finish() }.show()
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish so the keyboard is hidden on every call to finish, including the
        // dialog callback.
        hiddenInputMethod()
    }
}
