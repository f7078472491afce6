/*
 * Collects a free-text question from the user and submits it only when the screen is left, whether
 * through the toolbar back icon or the system back key; both routes go through backCall. Empty
 * input just closes the screen, input shorter than minLimitLength asks whether to discard it, and
 * longer input is posted to the server. On success the cached user's question and question count
 * are updated, an UpdateSpecificQuestionEvent is posted, and the activity finishes.
 */
package com.ralrofen.user.activity

import android.view.View
import android.widget.EditText
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.data.entity.SpecificQuestionResultEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateSpecificQuestionEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R

class EditProfileContentActivity : BaseActivity() {

    private val etContent: EditText by bind(com.ralrofen.common.R.id.et_content)

    /**
     * Used both as the editor's minCount and as the threshold in backCall below which leaving
     * prompts a discard dialog.
     */
    private val minLimitLength = 10

    override fun getLayoutId(): Int = R.layout.activity_edit_profile_content

    override fun initView() {

        // Tapping anywhere on the root content view hides the soft keyboard for etContent.
        findViewById<View>(android.R.id.content).apply { click { hiddenInputMethod(etContent) } }

        toolbar.left(com.ralrofen.common.R.drawable.icon_back)?.click {
            backCall()
        }

        etContent.wrapperContent(this, {
            minCount = minLimitLength
            maxCount = 2000
            alwaysShow = true
        })
    }

    override fun onBackPressed() {
        backCall()
    }

    private fun backCall() {
        // Whitespace-only or empty input closes the screen silently, with no dialog and no
        // request.
        if (etContent.text.trim().isNullOrBlank()) {
            finish()
        } else {
            // This length check uses the untrimmed text, so 9 typed characters show the discard
            // dialog, whose confirm action finishes without saving.
            if (etContent.text.isNullOrBlank() || etContent.text.length < minLimitLength) {
                CustomAlertDialog.getDiscardDialog(this, rightAction = {
                    finish()
                }).show()
            } else {
                // The trimmed text is sent, and the screen closes only in the success callback, so
                // a failed request leaves the user here with a toast.
                postSpecificQuestion(etContent.text.toString().trim())
            }
        }
    }

    private fun postSpecificQuestion(question: String) {
        ApiService.api.addSpecificQuestion(question)
                .compose(RxUtil.ioMain()).compose(withLoading())
                .subscribe(HttpResultSubscriber<SpecificQuestionResultEntity>(onSuccess = {
                    val entity: QuestionEntity = QuestionEntity().apply {
                        this.question = question
                        // The new question's id comes from the server result.
                        this.questionId = it.id
                    }
                    (UserManager.getInstance().user)?.let { user ->
                        user.myQuestion!!.question = question
                        // The cached count is bumped locally instead of being re-fetched.
                        user.myQuestion!!.questionCount = user.myQuestion!!.questionCount + 1
                        // The event is posted only when a user is cached, but finish runs either
                        // way.
                        EventBusHelper.post(UpdateSpecificQuestionEvent(entity))
                    }
                    finish()
                }, onError = {
                    ToastUtils.textToast(it.message)
                }))
    }
}
