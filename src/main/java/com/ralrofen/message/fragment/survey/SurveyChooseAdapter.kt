/*
 * Renders survey answer choices as single- or multi-select rows and tracks which answer ids are
 * chosen. A delegate picks each row's type from the item's isMultiSelect flag, convert binds the
 * title, icon and checked state from lastAnswerIds, and a row click updates that shared set,
 * reports the change to the registered callback and redraws every row so they all reflect the new
 * selection.
 */
package com.ralrofen.message.fragment.survey

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.SourceEntity
import com.ralrofen.libs.extend.click
import unnamed.SurveyAnswerClickCallback

/**
 * lastAnswerIds is the selection state read when binding and changed on clicks; a set passed in is
 * the same object the adapter mutates.
 */
class SurveyChooseAdapter(private var lastAnswerIds: MutableSet<String> = mutableSetOf()) :
    BaseDelegateMultiAdapter<SourceEntity, BaseViewHolder>() {

    companion object {
        private const val SINGLE_ITEM_TYPE = 0//单选
        private const val MULTI_ITEM_TYPE = 1
    }

    private var surveyClickCallback: SurveyAnswerClickCallback? = null

    init {
        setMultiTypeDelegate(object : BaseMultiTypeDelegate<SourceEntity>() {
            // Items flagged as multi-select use the checkbox layout type
            override fun getItemType(data: List<SourceEntity>, position: Int): Int =
                if (data[position].isMultiSelect == "1") MULTI_ITEM_TYPE else SINGLE_ITEM_TYPE
        })
        // Both types inflate the same layout; they differ only in the checkbox drawable set in
        // convert.
        getMultiTypeDelegate()?.addItemType(SINGLE_ITEM_TYPE, R.layout.dialog_bottom_select_item)
            ?.addItemType(MULTI_ITEM_TYPE, R.layout.dialog_bottom_select_item)
    }

    fun setSurveyClickCallback(stuffItemClickCallback: SurveyAnswerClickCallback) {
        surveyClickCallback = stuffItemClickCallback
    }

    override fun convert(holder: BaseViewHolder, item: SourceEntity) {
        val checkStateView = holder.getView<ImageView>(R.id.checkbox)
        holder.getView<TextView>(R.id.title).text = item.answerChoice
        checkStateView.isSelected = lastAnswerIds.contains(item.answerId)

        when (holder.itemViewType) {
            SINGLE_ITEM_TYPE -> {
                checkStateView.setImageResource(R.drawable.choice_single_selector)
                checkStateView.isSelected = lastAnswerIds.contains(item.answerId)
            }
            MULTI_ITEM_TYPE -> checkStateView.setImageResource(R.drawable.selector_check_box)
        }
        holder.itemView.click {
            val isMultiChoice = item.isMultiSelect == "1"
            val state = when {
                isMultiChoice -> {
                    if (checkStateView.isSelected) {
                        lastAnswerIds.remove(item.answerId)
                        false
                    } else {
                        lastAnswerIds.add(item.answerId)
                        true
                    }
                }
                else -> {
                    // Tapping the already chosen single answer does nothing, so no callback or
                    // redraw happens.
                    if (checkStateView.isSelected) {
                        return@click
                    }
                    // Single choice replaces the whole selection, e.g. {a} becomes {b} when b is
                    // tapped.
                    lastAnswerIds.clear()
                    lastAnswerIds.add(item.answerId)
                    true
                }
            }
            surveyClickCallback?.resultAnswer(item, state)
            // A full refresh is needed because a single-choice click also unchecks a previously
            // chosen row elsewhere in the list.
            notifyDataSetChanged()
        }
    }
}
