/*
 * Shows the user's own specific question in a profile section and lets them add one when they have
 * none. A tap on the section opens the question list if a question exists; otherwise it opens an
 * input dialog, and confirming posts the text to the server. When that request completes, the
 * dialog is dismissed and the question list opens. initQuestionInfo renders the title and content
 * from userInfo.myQuestion on attach and on every update. If myQuestion is null, taps do nothing
 * and the views keep their current state.
 */
package com.ralrofen.user.fragment.editor

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.dialog.EditProfileContentDialog
import com.ralrofen.common.event.UpdateSpecificQuestionEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.int_
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R

class SpecificQuestionsEditor(root: Fragment) : BaseEditor(root) {

    private val layoutSpecificQuestions: View by bind(R.id.layout_specific_questions)

    private val tvSpecificQuestionsTitle: TextView by bind(R.id.tvSpecificQuestionsTitle)

    private val tvSpecificQuestionsContent: ExpandableTextView by bind(R.id.tvSpecificQuestionsContent)

    /**
     * Kept so the confirm callback, which runs only after the network request finishes, can
     * dismiss the dialog. It is replaced each time a new dialog is opened.
     */
    private var editProfileContentDialog: EditProfileContentDialog? = null

    override fun attach() {
        layoutSpecificQuestions.click {
            // With a null myQuestion the tap is ignored entirely.
            userInfo.myQuestion?.apply {
                if (question.isNotEmpty()) {
                    goQuestionList()
                } else {
                    // The dismiss lambda is handed to postSpecificQuestion, which runs it from
                    // onComplete, so the dialog stays open while loading is shown.
                    val dialog = EditProfileContentDialog(requireContext(), string(com.ralrofen.common.R.string.label_add_specific_questions_title),
                            2000, int_(com.ralrofen.common.R.integer.headline_min_limit), hint = string(com.ralrofen.common.R.string.edit_profile_specific_questions_hint),
                            inputType = 1,
                            onConfirmListener = { question -> postSpecificQuestion(question) { editProfileContentDialog?.dismiss() } },
                            showTextCount = true, allowEmpty = false)
                    dialog.show()
                    editProfileContentDialog = dialog
                }
            }
        }
        // Once a question exists the content view is made clickable and would take the tap itself,
        // so its clicks are forwarded to the section handler.
        layoutSpecificQuestions.findViewById<View>(R.id.tvSpecificQuestionsContent).click {
            layoutSpecificQuestions.performClick()
        }
        initQuestionInfo()
    }

    private fun goQuestionList() {
        // Passes this user's id, shows the add button and hides comments on the list screen.
        go("/user/specificQuestions") {
            withString("profId", userInfo.userId)
            withBoolean("show_add_button", true)
            withBoolean("show_add_comment", false)
        }
    }

    override fun update() {
        super.update()
        initQuestionInfo()
    }


    private fun postSpecificQuestion(question: String, onFinishCallBack: () -> Unit) {
        // Requires root to be a BaseFragment; the cast throws otherwise.
        val fragment = root as BaseFragment
        fragment.showLoading()
        // onError does nothing, and onComplete hides loading, runs the callback and opens the
        // list. onSuccess builds a QuestionEntity from the sent text and the returned id.
        ApiService.api.addSpecificQuestion(question)
                .compose(RxUtil.ioMain())
                .subscribe(
                        HttpResultSubscriber(onSuccess = {
                            val result = QuestionEntity()
                            result.question = question
                            result.questionId = it.id
                            val user = UserManager.getInstance().user
                            user?.apply {
                                // The !! calls throw if myQuestion is null. Incrementing the count
                                // from 0 to 1 makes the title read "(1)" the next time it is
                                // rendered.
                                myQuestion!!.question = question
                                myQuestion!!.questionCount = myQuestion!!.questionCount + 1

                                // Broadcasts the new question so other screens can refresh.
                                EventBusHelper.post(UpdateSpecificQuestionEvent(result))
                            }
                        }, onError = { }, onComplete = {
                    fragment.dismissLoading()
                    onFinishCallBack()
                    goQuestionList()
                }))
    }

    private fun initQuestionInfo() {
        userInfo.myQuestion?.apply {
            if (question.isNotEmpty()) {
                // A count of 3 gives the title followed by " (3)", while a count of 0 gives the
                // bare title.
                if (questionCount > 0) {
                    tvSpecificQuestionsTitle.text = string(com.ralrofen.common.R.string.label_specific_questions_title) + " (" + questionCount + ")"
                } else {
                    tvSpecificQuestionsTitle.text = string(com.ralrofen.common.R.string.label_specific_questions_title)
                }
                tvSpecificQuestionsContent.originalText = question
                tvSpecificQuestionsContent.isClickable = true
                // The hint is cleared so it does not show alongside the question text.
                tvSpecificQuestionsContent.hint = ""
            } else {
                tvSpecificQuestionsTitle.text = string(com.ralrofen.common.R.string.label_specific_questions_title)
                tvSpecificQuestionsContent.originalText = ""
                // Not clickable, so taps fall through to the section layout and open the add
                // dialog.
                tvSpecificQuestionsContent.isClickable = false
                tvSpecificQuestionsContent.hint = string(com.ralrofen.common.R.string.edit_profile_specific_questions_hint)
            }
        }
    }
}
