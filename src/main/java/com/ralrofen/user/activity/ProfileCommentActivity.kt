/*
 * Hosts a profile comment fragment for either the signed-in user's own profile or another profile,
 * and picks the title by comparing the ids. The profile id comes from the intent, defaults to the
 * current user's id, and is handed to the fragment as an argument. The back arrow and the system
 * back key both go through showBackDialog, which asks for confirmation only while the fragment's
 * comment field has text.
 */
package com.ralrofen.user.activity

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.user.fragment.ProfileCommentFragment

@Route(path = "/user/profileComment")
class ProfileCommentActivity : BaseActivity() {
    private val profileCommentFragment = ProfileCommentFragment()
    private val titleView: TextView by bind(R.id.tv_title)

    private val back: ImageView by bind(R.id.iv_back)
    override fun getLayoutId(): Int {
        return R.layout.activity_profile_comment
    }

    override fun initView() {
        val profileName = intent.getStringExtra("key_profile_name")
            ?: UserManager.getInstance().user?.username
        // Converted to a string so it can be compared with userId. With no extra and a current
        // user id of 42, profileId is "42" and the own-profile title is shown. With no user at
        // all, it becomes "0".
        val profileId = (intent.getIntExtra("key_profile_id",
            UserManager.getInstance().user?.userId?.toInt() ?: 0)).toString()
        val userId = UserManager.getInstance().user?.userId
        titleView.text = if (profileId == userId) {
            string(R.string.label_comment_on_my_profile)
        } else {
            getString(R.string.label_profile_comment_title, profileName)
        }
        back.click {
            showBackDialog()
        }
        addContent()
    }

    /**
     * The left action is empty, so choosing it leaves the screen open. Leave and the empty-field
     * case both call the overridden finish, which also hides the keyboard.
     */
    private fun showBackDialog() {
        if (!profileCommentFragment.isEtCommentEmpty()) {
            CustomAlertDialog(
                context = this,
                title = string(R.string.leave_page_title),
                content = string(R.string.leave_page_content),
                leftText = "KEEP EDITING",
                rightText = "LEAVE",
                leftAction = {
                },
                rightAction = {
                    finish()
                }
            ).show()
        } else {
            finish()
        }
    }

    override fun onBackPressed() {
        showBackDialog()
    }

    private fun addContent() {
        supportFragmentManager.beginTransaction().replace(R.id.lnlContent, profileCommentFragment.apply {
            arguments = Bundle().apply {
                // Uses the same extra and the same default as initView, so the title and the
                // fragment refer to the same profile; change the two together.
                putInt("key_profile_id", intent.getIntExtra("key_profile_id", UserManager.getInstance().user?.userId?.toInt() ?: 0))
                putBoolean("key_from_preview", intent.getBooleanExtra("key_from_preview", false))
            }
        }).commitAllowingStateLoss()
    }

    override fun finish() {
        super.finish()
        hiddenInputMethod(this)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // The post button is put in the list handed to the keyboard helper. The event always
        // reaches super afterwards, so child views still get the touch.
        val unCancelViews = arrayListOf(findViewById<View>(R.id.tv_post))
        hideInputWhenTouchOtherView(this, ev, unCancelViews)
        return super.dispatchTouchEvent(ev)
    }
}
