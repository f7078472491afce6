/*
 * Builds a poll post from a question, two to four typed choices and a duration, then hands it to
 * PostMomentService as a CacheMoment and closes. initView runs initToolBar before the question,
 * list and duration setup, so rightText exists before any later edit calls bindRightState.
 * choiceItemList is the shared state: the add-row click handler and the adapter's contentCallBack
 * write it, while bindRightState, showBackDialog and doPost read it. currentDay, currentHours and
 * currentMin carry the chosen duration from PollLengthDialog into the label and into doPost.
 */
package com.ralrofen.moment.ui.add

import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.android.arouter.facade.annotation.Route
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.VoteChoiceLocalModel
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.PollLengthDialog
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.fixScrollClash
import com.ralrofen.common.extend.vertical
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R
import com.ralrofen.moment.entity.CacheMoment
import com.ralrofen.moment.service.PostMomentService

import java.io.Serializable

import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Route(path = "/moment/addPoll")
class MomentPollActivity : BaseActivity() {
    private val askQuestionEt: EditText by bind(R.id.askQuestionEt)
    private val questionLength: TextView by bind(R.id.questionLength)
    private val votingChoiceRv: RecyclerView by bind(R.id.votingChoiceRv)
    private val pollLengthView: ConstraintLayout by bind(R.id.pollLengthView)
    private val pollLengthTv: TextView by bind(R.id.pollLengthTv)
    override fun getLayoutId(): Int = R.layout.activity_moment_poll


    /**
     * This counts list rows, including the add row. Choices top out at four because the add row is
     * dropped once a fourth choice is inserted.
     */
    private val maxChoiceNum = 4

    private val defaultChoiceNum = 2

    /**
     * This starts as the seed list. After the first add-row click it is reassigned to the
     * adapter's data, so later position-based writes go to the list the adapter shows.
     */
    private var choiceItemList = mutableListOf<VoteChoiceLocalModel>()

    private var choiceAdapter: VoteChoiceAdapter? = null
    override fun initView() {
        initToolBar()
        initAskQuestionView()
        initRecycleView()
        initPollLength()
    }

    /**
     * The poll length defaults to 1 day, 0 hours and 0 minutes. These values preselect the dialog
     * and are summed in doPost.
     */
    var currentDay = 1
    var currentHours = 0
    var currentMin = 0

    private fun initAskQuestionView() {
        // The counter text below measures against the same 2000 figure used for this length
        // filter.
        askQuestionEt.filters = arrayOf(EmojiInputFilter(), LengthInputFilter(2000))
        askQuestionEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // This runs after every edit, so the counter and the Post button's enabled state
            // follow the text as it is typed.
            override fun afterTextChanged(s: Editable?) {
                questionLength.text = "${(s?.length ?: 0)}/2000"
                bindRightState()
            }
        })
        askQuestionEt.fixScrollClash()
        askQuestionEt.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                askQuestionEt.setBackgroundResource(com.ralrofen.common.R.drawable.shape_voting_choice_select)
            } else {
                askQuestionEt.setBackgroundResource(com.ralrofen.common.R.drawable.shape_voting_choice_un_select)
            }
        }


    }


    private fun initRecycleView() {
        votingChoiceRv.vertical()
        choiceAdapter = VoteChoiceAdapter()
        votingChoiceRv.adapter = choiceAdapter
        votingChoiceRv.isNestedScrollingEnabled = false

        // The list is seeded with two empty choice rows followed by a trailing add row, giving
        // three rows in total.
        repeat(defaultChoiceNum) {
            choiceItemList.add(VoteChoiceLocalModel(isAddItem = false, voteContent = ""))
        }
        choiceItemList.add(VoteChoiceLocalModel(isAddItem = true, voteContent = ""))

        choiceAdapter?.addChildClickViewIds(com.ralrofen.common.R.id.addChoiceView)
        // Trace from the seeded size of 3: the first click inserts at index 2, giving three
        // choices plus the add row (size 4). The second click inserts at index 3 (size 5) and then
        // removes index 4, the add row, leaving four choices and no way to add more. The else
        // branch inserts just before the last row.
        choiceAdapter?.setOnItemChildClickListener { _, view, _ ->
            if (view.id == com.ralrofen.common.R.id.addChoiceView) {
                // The "add" row stays last; when the last free slot is filled it is replaced by a choice
                if (choiceItemList.size == maxChoiceNum - 1) {
                    choiceAdapter?.addData(maxChoiceNum - 2, VoteChoiceLocalModel(false, ""))
                } else if (choiceItemList.size == maxChoiceNum) {
                    choiceAdapter?.addData(maxChoiceNum - 1, VoteChoiceLocalModel(false, ""))
                    choiceAdapter?.removeAt(maxChoiceNum)
                } else {
                    choiceAdapter?.addData(
                        choiceAdapter?.data?.size?.minus(1) ?: 0,
                        VoteChoiceLocalModel(false, "")
                    )
                }
                choiceItemList = choiceAdapter?.data ?: mutableListOf()
            }
        }

        // The adapter reports an edited item with its current position. The item is stored at that
        // index, and the Post button state is then re-evaluated.
        choiceAdapter?.contentCallBack = { voteChoiceLocalModel, position ->
            choiceItemList[position] = voteChoiceLocalModel
            bindRightState()
        }

        choiceAdapter?.setList(choiceItemList)

    }

    private fun initPollLength() {
        pollLengthView.click {
            val dialog = PollLengthDialog(this@MomentPollActivity)
            dialog.currentDaySelect = currentDay
            dialog.currentHoursSelect = currentHours
            dialog.currentMinSelect = currentMin
            // Pieces appear only for non-zero units, using the singular label for 1 and the plural
            // label above 1. For example, 2 days, 1 hour and 0 minutes gives "2 days | 1 hour".
            // All zeros gives empty text.
            dialog.selectedBack = { day, hours, min ->
                currentDay = day
                currentHours = hours
                currentMin = min

                val builder = StringBuilder()
                if (currentDay != 0) {
                    val dayNameString = if (currentDay > 1) {
                        string(com.ralrofen.common.R.string.label_days).lowercase()
                    } else {
                        string(com.ralrofen.common.R.string.label_day).lowercase()
                    }
                    // The " | " separator is added only when an hours or minutes piece will
                    // follow.
                    if (currentHours > 0 || currentMin > 0) {
                        builder.append("$currentDay $dayNameString | ")
                    } else {
                        builder.append("$currentDay $dayNameString")
                    }
                }
                if (currentHours != 0) {
                    // As with days, the separator after hours depends on whether a minutes piece
                    // follows.
                    if (currentMin > 0) {
                        val hoursNameString = if (currentHours > 1) {
                            string(com.ralrofen.common.R.string.label_hours).lowercase()
                        } else {
                            string(com.ralrofen.common.R.string.label_hour).lowercase()
                        }
                        builder.append("$currentHours $hoursNameString | ")
                    } else {
                        val hoursNameString = if (currentHours > 1) {
                            string(com.ralrofen.common.R.string.label_hours).lowercase()
                        } else {
                            string(com.ralrofen.common.R.string.label_hour).lowercase()
                        }
                        builder.append("$currentHours $hoursNameString")
                    }
                }
                if (currentMin != 0) {
                    if (currentMin > 1) {
                        val minsNameString = string(com.ralrofen.common.R.string.label_mins).lowercase()
                        builder.append("$currentMin $minsNameString")
                    } else {
                        val minsNameString = string(com.ralrofen.common.R.string.label_min).lowercase()
                        builder.append("$currentMin $minsNameString")
                    }
                }

                pollLengthTv.text = builder
            }
            dialog.show()
        }
    }

    private fun initToolBar() {
        val toolbar = this.toolbar
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)?.click {
            showBackDialog()
        }
        toolbar.center(string(com.ralrofen.common.R.string.label_add_a_poll).uppercase())
        // rightText must be assigned before bindRightState and the click hookup. Until then, every
        // rightText call is skipped by the safe calls.
        rightText = toolbar.right(string(com.ralrofen.common.R.string.post_upper))
        // With the question still empty, the first call leaves Post disabled and in the sub-theme
        // colour.
        bindRightState()
        rightText?.click {
            doPost()
        }
    }


    private var rightText: TextView? = null
    private fun doPost() {
        // Surrounding whitespace is trimmed, and any run of two or more whitespace characters
        // becomes one space. For example, "  a   b \n" becomes "a b".
        val question = askQuestionEt.text.trim().replace("\\s{2,}".toRegex(), " ")
        // The three units are summed as Durations and converted to milliseconds, then divided by
        // 1000 in the constructor. The default 1 day gives 86,400,000 ms, which is stored as
        // 86,400.
        val pollLength =
            (currentDay.toDuration(DurationUnit.DAYS) + currentHours.toDuration(DurationUnit.HOURS) + currentMin.toDuration(DurationUnit.MINUTES)).inWholeMilliseconds
        // The moment id is the current wall-clock time in milliseconds.
        val momentId = System.currentTimeMillis()
        val moment = CacheMoment(
            momentId = momentId,
            textContent = question,
            voteContentList = choiceItemList.filter {
                // Drops the add row and blank choices, so only typed choices are posted, in list
                // order.
                it.voteContent.isNotBlank() && !it.isAddItem
            }.map { it.voteContent }.toMutableList(),
            pollLength = pollLength / 1000
        )
        val intent = Intent(this, PostMomentService::class.java)
        // The cast selects the Serializable overload of putExtra. It throws ClassCastException at
        // runtime if CacheMoment does not implement Serializable.
        intent.putExtra("moment_cache", moment as Serializable)
        startService(intent)
        // The activity closes right after the service starts, so the posting work continues
        // outside this screen.
        finish()
    }

    private fun bindRightState() {
        // Only non-blank choices count. The add row's content stays empty, so it is never counted.
        // Post is enabled when the trimmed question is non-empty and at least two choices have
        // text.
        val currentIndex = choiceItemList.count { it.voteContent.isNotBlank() }
        if (askQuestionEt.text.trim().isNotEmpty() && currentIndex >= 2) {
            rightText?.setTextColor(color(this, com.ralrofen.common.R.color.text_theme))
            rightText?.isEnabled = true
        } else {
            rightText?.setTextColor(color(this, com.ralrofen.common.R.color.text_sub_theme))
            rightText?.isEnabled = false
        }
    }


    private fun showBackDialog() {
        // Unlike bindRightState, this uses isNotEmpty, so a choice holding only spaces still
        // triggers the discard prompt.
        val count = choiceItemList.count { it.voteContent.isNotEmpty() }
        if (askQuestionEt.text.trim().isNotEmpty() || count > 0) {
            CustomAlertDialog(
                context = this,
                content = this.getString(com.ralrofen.common.R.string.label_post_cancel_tip),
                leftText = "CANCEL",
                rightText = "DISCARD",
                leftAction = {},
                rightAction = {
                    finish()
                }
            ).show()
        } else {
            finish()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Touch events that land outside the question field and the choice list hide the keyboard,
        // and then normal dispatch continues.
        hideInputWhenTouchOtherView(this, ev, mutableListOf(askQuestionEt, votingChoiceRv))
        return super.dispatchTouchEvent(ev)
    }


    override fun onBackPressed() {
        // System back goes through the same discard confirmation as the toolbar back icon.
        showBackDialog()
    }


    /**
     * Each row shows either the input area or the add button, depending on isAddItem. Edits travel
     * back to the activity through contentCallBack.
     */
    class VoteChoiceAdapter :
        BaseQuickAdapter<VoteChoiceLocalModel, BaseViewHolder>(com.ralrofen.common.R.layout.item_voting_choice) {

        var contentCallBack: ((VoteChoiceLocalModel, Int) -> Unit)? = null

        override fun convert(holder: BaseViewHolder, item: VoteChoiceLocalModel) {
            holder.setVisible(com.ralrofen.common.R.id.votingInputView, !item.isAddItem)
            holder.setVisible(com.ralrofen.common.R.id.addChoiceView, item.isAddItem)

            val inputView = holder.getView<ConstraintLayout>(com.ralrofen.common.R.id.votingInputView)
            val lengthTextView = holder.getView<TextView>(com.ralrofen.common.R.id.choiceLength)
            val votingInput = holder.getView<EditText>(com.ralrofen.common.R.id.votingInput)

            votingInput.filters = arrayOf(EmojiInputFilter(), LengthInputFilter(25))
            // Hints number rows from 1 using absoluteAdapterPosition. The third and fourth rows
            // also get the optional-choice label appended.
            votingInput.hint = "${string(com.ralrofen.common.R.string.label_choice)} ${holder.absoluteAdapterPosition + 1}"
            if (holder.absoluteAdapterPosition + 1 > 2) {
                votingInput.hint =
                    "${string(com.ralrofen.common.R.string.label_choice)} ${holder.absoluteAdapterPosition + 1} ${(string(com.ralrofen.common.R.string.label_choice_option))}"
            }

            // The length counter is shown only while the row's input has focus.
            votingInput.setOnFocusChangeListener { _, hasFocus ->
                inputView.setBackgroundResource(if (hasFocus) com.ralrofen.common.R.drawable.shape_voting_choice_select else com.ralrofen.common.R.drawable.shape_voting_choice_un_select)
                if (hasFocus) {
                    lengthTextView.visible(true)
                } else {
                    lengthTextView.visible(false)
                }
            }

            // Recycled views keep the previous item's watcher in their tag
            if (votingInput.tag is TextWatcher) {
                votingInput.removeTextChangedListener((votingInput.tag as TextWatcher))
            }

            // The old watcher has been removed and the new one is not yet attached, so filling in
            // the bound text fires no callback.
            votingInput.setText(item.voteContent)

            val textWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    lengthTextView.text = "${(s?.length ?: 0)}/25"
                    item.voteContent = s?.toString() ?: ""
                    // The position is read when the edit happens, not when the row was bound.
                    // Inserts above this row therefore do not misdirect the write into
                    // choiceItemList.
                    contentCallBack?.invoke(item, holder.absoluteAdapterPosition)
                }
            }
            votingInput.addTextChangedListener(textWatcher)
            // The watcher is kept in the view's tag so that the next bind of this recycled view
            // can detach it.
            votingInput.tag = textWatcher
        }
    }


}
