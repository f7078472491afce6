/*
 * Shows the cached user's business story for editing and saves it through updateMoreInfo. Text
 * changes rerun checkSaveBtn, which gates the toolbar save button. A successful save writes the
 * text into the cached user, stores that user in UserManager, posts two update events and closes.
 * A back press with changed text asks first through the discard dialog.
 */
package com.ralrofen.module_center.careerlist

import android.widget.EditText
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateBusinessEvent
import com.ralrofen.common.event.UpdateMoreInfoStoryEvent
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
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R

/** Edits the signed-in user's business career story (the "businessStory" more-info post). */
@Route(path = "/tabAppCenter/edit_career_list")
class EditCareerListActivity : BaseActivity() {

    companion object {
        const val MIN_INPUT_LENGTH = 50
        const val MAX_INPUT_LENGTH = 2000
        private const val CATEGORY_NAME = "businessStory"
    }

    private val etContent: EditText by bind(R.id.etContent)
    private var btnDone: TextView? = null
    /**
     * Read once when the activity is built; the !! throws if nobody is signed in, so the screen
     * needs a signed-in user.
     */
    private val userInfo = UserManager.getInstance().user!!

    override fun getLayoutId() = R.layout.activity_edit_career_list

    override fun onBackPressed() {
        val content = etContent.text.toString().trim()
        // Non-empty, changed text asks before leaving. The dialog's right action saves only while
        // the save button is enabled, and its left action drops the text and closes.
        if (content.isNotEmpty() && content != userInfo.businessStory.content) {
            CustomAlertDialog.getDiscardDialog(this, btnDone?.isEnabled ?: false, rightAction = {
                if (btnDone?.isEnabled == true) btnDone?.performClick()
            }, leftAction = { finish() }).show()
        } else {
            finish()
        }
    }

    override fun initView() {
        val toolbar = getToolbar()
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { onBackPressed() }
        toolbar.center(getString(com.ralrofen.common.R.string.edit_profile_business_story))
        btnDone = toolbar.right(getString(com.ralrofen.common.R.string.label_save_down))
        btnDone?.click { save() }
        etContent.setText(userInfo.businessStory.content)
        // wrapperContent gets the same 50 and 2000 bounds that checkSaveBtn enforces, and its
        // second lambda reruns that check and returns true.
        etContent.wrapperContent(this, {
            minCount = MIN_INPUT_LENGTH
            maxCount = MAX_INPUT_LENGTH
        }, {
            checkSaveBtn()
            true
        })
        checkSaveBtn()
    }

    private fun checkSaveBtn() {
        val content = etContent.text.toString().trim()
        // Example: 49 trimmed characters, or text equal to the saved story, leave the button
        // disabled, while 50 new characters enable it; spaces at either end never count.
        val enable = content.length in MIN_INPUT_LENGTH..MAX_INPUT_LENGTH && content != userInfo.businessStory.content
        btnDone?.let {
            it.isEnabled = enable
            it.setTextColor(it.context.color(if (enable) com.ralrofen.common.R.color.text_theme else com.ralrofen.common.R.color.color_888888))
        }
    }

    private fun save() {
        val content = etContent.text.toString().trim()
        showLoading()
        // The text goes under the form key moreInfoData[content] with categoryName businessStory.
        // The cached user changes only in onSuccess, so on failure the message is toasted and the
        // story stays as it was.
        ApiService.api.updateMoreInfo(mapOf("categoryName" to CATEGORY_NAME, "moreInfoData[content]" to content))
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                userInfo.businessStory.content = content
                UserManager.getInstance().user = userInfo
                EventBusHelper.post(UpdateMoreInfoStoryEvent(CATEGORY_NAME))
                EventBusHelper.post(UpdateBusinessEvent())
                finish()
            }, onError = {
                ToastUtils.textToast(it.message)
            }, onComplete = {
                dismissLoading()
            }))
    }
}
