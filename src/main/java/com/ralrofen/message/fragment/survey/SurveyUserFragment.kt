/*
 * Shows one survey question with its answer choices and restores earlier selections plus an
 * optional free-text other answer. initView reads the question id from the arguments first, then
 * builds the adapter, which loads the question and answers from SurveyUserOriginManager and the
 * saved selections from the host activity's answerMap. Choice toggles and the typed other answer
 * both go to the callback given to setSurveyClickCallback; until it is set, those events are
 * dropped. The other-answer field, its counter and the keyboard are shown or hidden together as
 * the other item is checked or unchecked.
 */
package com.ralrofen.message.fragment.survey

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.SourceEntity
import com.ralrofen.common.data.entity.SurveyUserOriginEntity
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.showSoftInput
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.message.R
import com.ralrofen.message.SurveyUserOriginManager
import com.ralrofen.message.activity.SurveyUserOriginActivity
import unnamed.SurveyAnswerClickCallback

/**
 * [etOtherAnswer]  用户输入的其他答案
 * [otherCount]     输入的字数统计
 */
class SurveyUserFragment : BaseFragment() {

    private val etOtherAnswer by bind<EditText>(R.id.et_other_answer)
    private val rvList by bind<RecyclerView>(R.id.rv_list)
    private val tvQuestion by bind<TextView>(R.id.tvQuestion)

    /**
     * Counter view handed over by wrapperContent; it stays null until that callback runs, so every
     * use goes through a null check.
     */
    private var otherCount: View? = null

    private var linearLayoutManager: LinearLayoutManager? = null
    private var surveyClickCallback: SurveyAnswerClickCallback? = null

    private var questionId = ""

    fun setSurveyClickCallback(stuffItemClickCallback: SurveyAnswerClickCallback) {
        surveyClickCallback = stuffItemClickCallback
    }

    override fun getLayoutResId(): Int {
        return R.layout.frg_survey_first
    }

    override fun initView(root: View) {
        // questionId must be read before createAdapter runs, because it keys both the answer list
        // and the saved selections; without the argument it stays empty.
        arguments?.let { bundle ->
            bundle.getString(ARG_QUESTION_ID)?.let {
                questionId = it
            }
        }

        linearLayoutManager = LinearLayoutManager(context)
        rvList.layoutManager = linearLayoutManager
        rvList.adapter = createAdapter()

        // wrapperContent is set up only when a context exists; its second lambda sends the trimmed
        // typed text to resultAnswerOther and returns true.
        context?.let { context ->
            etOtherAnswer.wrapperContent(
                context,
                { vc ->
                    vc.minCount = 2
                    vc.maxCount = 2000
                    vc.alwaysShow = true
                    vc.startHidden = true
                    vc.textSize = 12F
                },
                {
                    etOtherAnswer.text?.run {
                        surveyClickCallback?.resultAnswerOther(this.toString().trim())
                    }
                    true
                }
            ) { countView ->
                otherCount = countView
                //输入的字数统计
                countView.getChildAt(0).let {
                    // Assumes the counter's first child is a TextView; any other view type makes
                    // this cast throw.
                    val tv = it as TextView
                    tv.text = string(R.string.please_fill_in_your_answer)
                    tv.visible()
                    tv.setTextColor(tv color com.ralrofen.common.R.color.warn_red_color)
                }
            }
        }
    }

    /**
     * 创建适配器
     */
    fun createAdapter(): BaseQuickAdapter<SourceEntity, BaseViewHolder> {
        // Reading the saved selections also sets the other-answer field's visibility; on the first
        // initView call otherCount is still null here, because wrapperContent assigns it only
        // afterwards.
        val answerList = getAnswerList()
        val answerIdList = getAnswerIdList()

        val adapter = SurveyChooseAdapter(answerIdList)
        // Null entries are dropped, and a null answer list is passed on as null.
        adapter.setList(answerList?.filterNotNull())
        adapter.setSurveyClickCallback(object : SurveyAnswerClickCallback {
            override fun resultAnswer(selectAnswer: SourceEntity, checked: Boolean) {
                // True only for a check, never an uncheck, of the item the manager treats as the
                // other answer; e.g. unchecking it hides the field and counter and closes the
                // keyboard.
                val isOtherAnswer =
                    checked && SurveyUserOriginManager.getInstance().otherSurveyItems(selectAnswer)

                // 设置Edit的显示
                etOtherAnswer.visible(isOtherAnswer)
                //输入的字数统计
                otherCount?.run { visible(isOtherAnswer) }

                // The outer callback hears about every toggle, after the views have been updated.
                surveyClickCallback?.resultAnswer(selectAnswer, checked)

                activity?.run {
                    if (isOtherAnswer)
                        showSoftInput(this, etOtherAnswer)
                    else
                        hiddenInputMethod(
                            this,
                            etOtherAnswer
                        )
                }
            }
        })
        return adapter
    }

    /**
     * 获取对应列表的回答AnswerId
     */
    private fun getAnswerIdList(): MutableSet<String> {
        // Collects the answer ids saved for this question in the activity's map; a question with
        // no saved entry gives an empty set.
        val answerIdsList = mutableSetOf<String>()
        val otherAnswerIdsList = mutableSetOf<String>()
        val answerId = getAnswerMap()[questionId]
        answerId?.forEach {
            answerIdsList.add(it.answerId)

            //是不是‘other auto answer’的回答
            val surveyAnswerOther =
                SurveyUserOriginManager.getInstance()
                    .otherSurveyItems(it)
            if (surveyAnswerOther) {
                otherAnswerIdsList.add(it.answerId)
            }
        }

        // E.g. saved answers {A, other} show the field and counter, while {A} or none hide them.
        etOtherAnswer.visible(otherAnswerIdsList.isNotEmpty())
        otherCount?.run { visible(otherAnswerIdsList.isNotEmpty()) }

        // Asks for the keyboard when a saved answer for this question is the "other" item,
        // passing 300 as the delay argument.
        if (otherAnswerIdsList.isNotEmpty()) {
            activity?.run { showSoftInput(this, etOtherAnswer, 300) }
        }

        return answerIdsList
    }

    /**
     * 获取回答的列表
     */
    private fun getAnswerMap(): Map<String, MutableSet<SourceEntity>> {
        // Requires the host to be a SurveyUserOriginActivity; the cast throws otherwise, and also
        // when the fragment has no activity.
        return (activity as SurveyUserOriginActivity).answerMap
    }

    /**
     * 获取对应question的回复Answer集合列表
     */
    private fun getAnswerList(): List<SourceEntity?>? {
        var surveyUserOrigin: SurveyUserOriginEntity? =
            SurveyUserOriginManager.getInstance().getSurveyUserOrigin(questionId)
        // With no entry for this id, the first entry of the manager's list is used instead,
        // provided that list is not empty.
        if (surveyUserOrigin == null && SurveyUserOriginManager.getInstance().surveyUserOriginList.isNotEmpty()) {
            surveyUserOrigin = SurveyUserOriginManager.getInstance().surveyUserOriginList[0]
        } else {
            SurveyUserOriginManager.getInstance().getSurveyQuestions()
        }
        surveyUserOrigin?.question?.let {
            // An empty question keeps the TextView's current text.
            if (it.isNotEmpty()) {
                tvQuestion.text = it
            }
        }
        // Null when no entry was found and the manager's list was empty.
        return surveyUserOrigin?.answers
    }

    companion object {
        const val ARG_QUESTION_ID = "questionId"
    }

}
