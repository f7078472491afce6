/*
 * Screen that edits the current user's experience text: it loads the stored value into a
 * length-limited field, enables the done button only once the trimmed text reaches the minimum
 * length, and sends the text as a one-field profile update. A successful update replaces the
 * stored user, posts an UpdateExperienceEvent and closes the screen, while a failure shows a toast
 * and keeps it open. The back arrow and system back both go through backTips, which may offer to
 * discard or save unsaved edits.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.Gravity
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.SnackbarUtils
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.event.UpdateExperienceEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.int_
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R

@Route(path = "/user/shareYourStory")
class ShareYourStoryActivity : BaseActivity() {

    private val ceEdit: EditText by bind(this, R.id.ce_text)
    private val tvTitle: TextView by bind(this, R.id.tvTitle)
    private val ivBack: ImageView by bind(this, R.id.ivBack)
    private val btnDone: TextView by bind(this, R.id.btnDone)
    private val root: ConstraintLayout by bind(this, R.id.root)
    private var oldContent = ""
    private var etContentStr = ""
    private var pendingExperience: String? = null
    /**
     * Read once when the activity is constructed; the !! throws unless a user is already logged
     * in.
     */
    private val userInfo = UserManager.getInstance().user!!

    override fun getLayoutId() = R.layout.activity_shore_your_story

    override fun initView() {
        etContentStr = userInfo.learnedFromExperience

        root.click {
            hiddenInputMethod()
        }

        tvTitle.apply {
            text = string(R.string.edit_profile_experience_condition)
            gravity = Gravity.CENTER
        }

        etContentStr = userInfo.learnedFromExperience

        ceEdit.apply {
            this.wrapperContent(
                this@ShareYourStoryActivity,
                limitAction = {
                    it.minCount = int_(com.ralrofen.common.R.integer.experience_condition_min_limit)
                    it.maxCount = int_(com.ralrofen.common.R.integer.experience_condition_max_limit)
                },
                textChanged = {
                    it?.let {
                        // etContentStr always holds the trimmed text, so leading and trailing
                        // spaces never count toward the minimum; with a minimum of 10, "  hello  "
                        // counts 5 and keeps the button disabled.
                        etContentStr = it.trim().toString()
                        btnEnableState(etContentStr.length >= int_(com.ralrofen.common.R.integer.experience_condition_min_limit))
                    }
                    true
                },
                {})
            setText(userInfo.learnedFromExperience)
            hint =
                string(R.string.edit_profile_experience_condition_hint)
        }

        ivBack.click {
            backTips()
        }

        btnDone.click {
            saveContent(etContentStr.trim().toString())
        }
        // Runs after setText, so the button starts disabled until a later text change re-checks
        // the length.
        btnEnableState(false)
    }

    private fun initOldContent() {
        if (userInfo.learnedFromExperience.isNotEmpty()) {
            oldContent = userInfo.learnedFromExperience
        }
    }

    private fun saveContent(content: String) {
        // The local user is changed only once the request succeeds; it is then replaced by the
        // server's copy.
        pendingExperience = content
        // updateBasic is false, so no UpdateBasicInfoSuccessEvent is posted for this field.
        updateProfile(
            "user[learnedFromExperience]",
            content,
            false,
            string(com.ralrofen.common.R.string.label_info_pending_tips)
        )
    }

    private fun updateProfile(
        paramsName: String, paramsInfo: String, updateBasic: Boolean = false,
        toastStr: String = ""
    ) {
        // onResult stores the response as the manager's user, then writes the content into the
        // userInfo object captured at construction before posting the event; onError only toasts,
        // so the screen stays open for a retry.
        ApiService.api.updateProfile(mapOf(paramsName to paramsInfo)).compose(RxUtil.ioMain())
            .compose(withLoading()).subscribe(HttpResultSubscriber(this, onResult = {
                UserManager.getInstance().user = it
                pendingExperience?.let { content ->
                    userInfo.learnedFromExperience = content
                    EventBusHelper.post(UpdateExperienceEvent(content))
                }
                if (toastStr.isNotEmpty()) {
                    ToastUtils.textToast(toastStr, level = ToastUtils.TOAST_LEVEL_SUCCESS)
                }
                if (updateBasic) {
                    EventBusHelper.post(UpdateBasicInfoSuccessEvent())
                }
                finish()
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {}))
    }

    private fun btnEnableState(doneEnable: Boolean) {
        // The pair gives the enabled flag and its text colour together, so the two cannot
        // disagree.
        val (e, res) = if (doneEnable) {
            true to com.ralrofen.common.R.color.text_theme
        } else {
            false to com.ralrofen.common.R.color.color_888888
        }
        btnDone.isEnabled = e
        btnDone.setTextColor(color(res))
    }

    private fun backTips() {
        // Leaves at once when the text matches oldContent or the stored value; for example, stored
        // "abc" edited to "abcd" matches neither and, being non-blank, opens the dialog.
        if (oldContent != etContentStr && etContentStr != userInfo.learnedFromExperience) {
            // Text that trims to nothing closes the screen without prompting, so a cleared field
            // is dropped rather than saved.
            if (etContentStr.trim().isEmpty()) {
                finish()
            } else {
                // Passes whether the text meets the minimum, so the dialog knows whether saving is
                // allowed; its right action saves and its left action dismisses any snackbar and
                // closes.
                val doneState = btnDone.isEnabled
                CustomAlertDialog.getDiscardDialog(this, doneState, rightAction = { saveContent(etContentStr.trim().toString()) }, leftAction = {
                    SnackbarUtils.dismiss()
                    finish()
                }).show()
            }
        } else {
            finish()
        }
    }


    /**
     * super is not called, so system back closes the screen only through backTips.
     */
    override fun onBackPressed() {
        backTips()
    }
}
