/*
 * Binds each answered question as a row holding the question text and a nested
 * AnsweredSelectAdapter list of its answers, seeded with the question's stored answerId. The row
 * button compares the nested adapter's current selectAnswerId against that stored id. If they
 * differ, the question id and the newly selected id go to reSelectCallback. If they match, the app
 * routes to the edit screen with the question serialized as JSON.
 */
package com.ralrofen.user.adapter

import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R

class AnsweredAdapter(data: MutableList<QuestionEntity>, val isSecondEdition: Boolean = false, private val reSelectCallback: (String, String) -> Unit) :
    BaseQuickAdapter<QuestionEntity, BaseViewHolder>(R.layout.item_answered_question, data) {
    override fun convert(holder: BaseViewHolder, item: QuestionEntity) {
        val tvAnswer = holder.getView<TextView>(R.id.btnAnswer)
        val rvAnswer = holder.getView<RecyclerView>(R.id.rv_answer)
        val tvQuestion = holder.getView<TextView>(R.id.tvQuestion)
        tvQuestion.text = item.question
        // A fresh layout manager and nested adapter are built on every bind, so any selection held
        // by the previous nested adapter in a recycled row is dropped.
        with(rvAnswer) {
            layoutManager = LinearLayoutManager(context)
            adapter = AnsweredSelectAdapter(item.answerId, item.answers.toMutableList(), isSecondEdition)
        }
        tvAnswer.click {
            // The cast is valid because this bind set the nested adapter just above; a new
            // selection can only show up here if selectAnswerId is reassigned on that adapter.
            val edit = rvAnswer.adapter as AnsweredSelectAdapter
            if (edit.selectAnswerId != item.answerId) {
                reSelectCallback.invoke(item.questionId, edit.selectAnswerId)
            } else {
                go("/user/editFunQuestion") {
                    withString("question_data_key", JsonUtil.toJson(item))
                    withBoolean("is_second_edition", isSecondEdition)
                }
            }
        }
    }
}
