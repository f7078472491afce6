/*
 * Lets the user edit a blog's title and description, then creates or updates the blog setting on
 * the server. Both text watchers refresh a length counter and call setRightState, which enables
 * the toolbar save button only when both trimmed fields are non-empty. Saving calls
 * updateBlogSetting, which chooses create or update from the cached user's existBlog flag. On
 * success it may open a follow-up page, marks the blog as existing, posts AddBlogSettingEvent and
 * closes. Back and the toolbar's back icon both go through showBackDialog, which asks before
 * discarding typed text.
 */
package com.ralrofen.blog.ui.setting

import com.alibaba.android.arouter.facade.annotation.Route
import android.text.Editable
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView

import com.ralrofen.blog.R
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.AddBlogSettingEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper

@Route(path = "/blog/setting")
class BlogSettingActivity : BaseActivity() {
    /**
     * Set by initToolBar, which initView calls before any watcher or setRightState runs, so the
     * null-safe calls in setRightState reach the button.
     */
    private var rightText: TextView? = null
    private val etContent by bind<EditText>(R.id.et_content)
    private val etTitle by bind<EditText>(R.id.et_title)
    private val tvTextLength by bind<TextView>(R.id.tvTextLength)
    private val tvTitleLength by bind<TextView>(R.id.tvTitleLength)
    /**
     * Read from the "key_open_from" extra at the end of initView; the success callback of
     * updateBlogSetting uses it to pick the next page.
     */
    private var pageFrom: String = ""

    override fun getLayoutId(): Int = R.layout.activity_blog_setting
    override fun initView() {
        initToolBar()
        etContent.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s.toString().trim()
                tvTextLength.text = getCountText(text.length, 2000, 0)
                setRightState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        etTitle.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                val text = s.toString().trim()
                tvTitleLength.text = getCountText(text.length, 50, 0)
                setRightState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
        // Sets the starting state: both fields are empty, so the save button begins disabled and
        // in the sub-theme color.
        setRightState()
        tvTextLength.text = getCountText(0, 2000, 0)
        tvTitleLength.text = getCountText(0, 50, 0)
        pageFrom= intent.getStringExtra("key_open_from") ?: ""
    }

    /**
     * Builds the "count/max" counter text; the warning color applies only when num is below
     * minNum. Every call here passes 0 as minNum, so a title length of 12 gives the plain "12/50".
     */
    private fun getCountText(num: Int, maxNum: Int, minNum: Int): Spanned {
        val warnColor = color(this, com.ralrofen.common.R.color.warn_red_color)
        val text: Spanned = if (num < minNum) {
            Html.fromHtml("<font color=\"" + warnColor + "\">" + num + "</font>/" + maxNum);
        } else {
            SpannableString(num.toString() + "/" + maxNum)
        }
        return text
    }
    private fun initToolBar() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            showBackDialog()
        }
        toolbar.center(string(com.ralrofen.common.R.string.blog_description), com.ralrofen.common.R.color.text_theme)
        rightText = toolbar.right(string(com.ralrofen.libs.R.string.label_save))
        rightText!!.click {
            updateBlogSetting()
        }
    }

    private fun setRightState() {
        if (etTitle.text.trim().isNotEmpty() && etContent.text.trim().isNotEmpty()) {
            rightText?.setTextColor(color(this, com.ralrofen.common.R.color.text_theme))
            rightText?.isEnabled = true
        } else {
            rightText?.setTextColor(color(this, com.ralrofen.common.R.color.text_sub_theme))
            rightText?.isEnabled = false
        }
    }



    private fun updateBlogSetting() {
        showLoading()
        val userEntity = UserManager.getInstance().user
        // An existBlog of 0 means no blog setting exists yet, so a create request is sent. A null
        // user or any other value sends an update request.
        val observable = if (userEntity != null && userEntity.existBlog == 0) {
            ApiService.api.createBlogSetting(etTitle.text.toString(), etContent.text.toString())
        } else {
            ApiService.api.updateBlogSetting(etTitle.text.toString(), etContent.text.toString())
        }
        observable
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, {
                // The user is read again and existBlog is checked before it is set to 1 below.
                // Reversing that order would skip the follow-up page after a first-time create.
                val user = UserManager.getInstance().user
                if (user != null && user.existBlog == 0) {
                    // After a first create, "from_poll" opens the add-poll page; any other origin,
                    // including the empty default, opens "/blog/addBlog2".
                    if(pageFrom == "from_poll") {
                        go("/blog/addPoll")
                    } else {
                        go("/blog/addBlog2")
                    }
                }
                UserManager.getInstance().user?.existBlog = 1
                UserManager.getInstance().saveUser()
                EventBusHelper.post(AddBlogSettingEvent())
                finish()
            }, {
            }, {
                // Hides the loading indicator shown at the start of this method.
                dismissLoading()
            }))
    }

    private fun showBackDialog() {
        // Closes without asking only when both fields are blank. A title of only spaces still
        // shows the dialog, because its raw length is above zero.
        if (etTitle.text.trim().isEmpty() && etContent.text.trim().isEmpty() && etTitle.text.length <= 0) {
            finish()
            return
        }
        CustomAlertDialog(
            this,
            content = string(com.ralrofen.common.R.string.companion_request_cancel_content),
            leftText = "CANCEL",
            rightText = "DISCARD",
            leftAction = {},
            rightAction = {
                finish()
            }
        ).show()
    }

    /**
     * Routes the system back action through the same discard check as the toolbar's back icon.
     */
    override fun onBackPressed() {
        showBackDialog()
    }
}
