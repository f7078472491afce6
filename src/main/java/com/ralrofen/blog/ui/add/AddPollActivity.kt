/*
 * Screen for composing a poll: a question field of up to 2000 characters, a list of choice inputs
 * ending in an "add" row, and a toolbar post button. Text edits in the question field and in every
 * choice row feed back into choiceItemList and call bindRightState, which enables posting only
 * when the question is non-blank and at least two choices are non-blank. Posting joins the
 * non-empty choices with "@", wraps them with the trimmed question in a CacheBlog, hands it to
 * PostBlogService and closes the screen. Leaving via the toolbar back icon or the system back key
 * goes through a discard check. initToolBar must run before the list is built, so that rightText
 * exists before any watcher calls bindRightState.
 */
package com.ralrofen.blog.ui.add

import com.alibaba.android.arouter.facade.annotation.Route
import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.blog.R
import com.ralrofen.blog.entity.CacheBlog
import com.ralrofen.blog.service.PostBlogService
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
import com.ralrofen.libs.toolbar.ToolbarView

/**
 * Registered under this ARouter path so other modules can open the screen by route rather than by
 * class.
 */
@Route(path = "/blog/addPoll")
class AddPollActivity :
    BaseActivity() {

    private val askQuestionEt by bind<EditText>(R.id.askQuestionEt)
    private val questionLength by bind<TextView>(R.id.questionLength)
    private val votingChoiceRv by bind<RecyclerView>(R.id.votingChoiceRv)
    private val pollLengthView by bind<ConstraintLayout>(R.id.pollLengthView)
    internal val pollLengthTv by bind<TextView>(R.id.pollLengthTv)

    /**
     * Last duration picked in the poll length dialog; each is handed back to the dialog as its
     * preselection when it is opened again.
     */
    var currentDay = 0
    var currentHours = 0
    var currentMin = 0

    private var rightText: TextView? = null

    /**
     * Counts rows, including the trailing add row; when a new choice would reach this many rows,
     * the add row is dropped instead.
     */
    private val maxChoiceNum = 99
    private val defaultChoiceNum = 2

    private var choiceAdapter: VoteChoiceAdapter? = null

    /**
     * Holds the choice rows and ends with the add row (isAddItem = true). After the first add
     * click it is the adapter's own data list, so contentCallBack index writes match the rows on
     * screen.
     */
    private var choiceItemList: MutableList<VoteChoiceLocalModel> = mutableListOf()

    override fun getLayoutId(): Int {
        return R.layout.activity_add_poll
    }

    override fun initView() {
        initToolBar()
        initAskQuestionView()
        initRecycleView()
        initPollLength()
    }

    @SuppressLint("SetTextI18n")
    private fun initAskQuestionView() {
        // Applied before the watcher is added; the counter below assumes the text never exceeds
        // 2000.
        askQuestionEt.filters = arrayOf<InputFilter>(
            EmojiInputFilter(),
            LengthInputFilter(2000)
        )

        askQuestionEt.addTextChangedListener(object :TextWatcher{
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
               // Example: typing "Lunch?" shows "6/2000"; a null Editable shows "0/2000".
               questionLength.text = "${s?.length ?: 0}/2000"
               bindRightState()
            }

        })

        askQuestionEt.fixScrollClash()

        askQuestionEt.setOnFocusChangeListener { v, hasFocus ->
            askQuestionEt.setBackgroundResource(
                if (hasFocus) {
                    com.ralrofen.common.R.drawable.shape_voting_choice_select
                } else {
                    com.ralrofen.common.R.drawable.shape_voting_choice_un_select
                }
            )
        }
    }

    private fun initRecycleView() {
        votingChoiceRv.vertical()
        choiceAdapter = VoteChoiceAdapter()
        votingChoiceRv.adapter = choiceAdapter

        // The list does not take part in nested scrolling, so scroll gestures on it are not
        // dispatched to a nested scrolling parent.
        votingChoiceRv.isNestedScrollingEnabled = false

        // Starts with defaultChoiceNum (2) empty choices, the minimum bindRightState needs to be
        // filled before posting is enabled.
        for (i in 0 until defaultChoiceNum) {
            choiceItemList.add(
                VoteChoiceLocalModel(
                    false, ""
                )
            )
        }


        // The add row always sits last; its voteContent stays "", so it never counts as a filled
        // choice.
        choiceItemList.add(
            VoteChoiceLocalModel(
                true, ""
            )
        )




        choiceAdapter?.addChildClickViewIds(com.ralrofen.common.R.id.addChoiceView)
        choiceAdapter?.setOnItemChildClickListener { adapter, view, position ->

            when (view.id) {
                com.ralrofen.common.R.id.addChoiceView -> {
                    // Row count includes the add row. At 98 rows the new choice goes in at 97,
                    // just before the add row, giving 99 rows. At 99 rows it goes in at 98,
                    // pushing the add row to 99, which is then removed, leaving 99 choice rows and
                    // no add row.
                    if (choiceItemList.size == maxChoiceNum - 1) {
                        choiceAdapter?.addData(
                            maxChoiceNum - 2,
                            VoteChoiceLocalModel(false, "")
                        )
                    } else if (choiceItemList.size == maxChoiceNum) {
                        choiceAdapter?.addData(
                            maxChoiceNum - 1,
                            VoteChoiceLocalModel(false, "")
                        )
                        choiceAdapter?.removeAt(maxChoiceNum)
                    } else {
                        // Any other size: insert just before the add row, e.g. 3 rows (2 choices +
                        // add) become 4 with the new choice at index 2.
                        choiceAdapter?.addData(
                            (choiceAdapter?.data?.size ?: 0) - 1,
                            VoteChoiceLocalModel(false, "")
                        )
                    }
                    // Rebinds to the adapter's list so later reads and index writes use the same
                    // rows the adapter shows.
                    choiceItemList = choiceAdapter?.data ?: mutableListOf()
                }
            }
        }

        // Called from each row's watcher with the row's model and position; it stores the edited
        // model and re-evaluates the post button.
        choiceAdapter?.contentCallBack = { model, index ->
            choiceItemList[index] = model
            bindRightState()
        }

        choiceAdapter?.setList(choiceItemList)
    }

    //这功能说是不要了  所以说白做了
    @Deprecated("这功能说是不要了  所以说白做了")
    private fun initPollLength() {
        pollLengthView.click {
            // The dialog opens on the previously chosen day, hour and minute values.
            val dialog = PollLengthDialog(this)
            dialog.currentDaySelect = currentDay
            dialog.currentHoursSelect = currentHours
            dialog.currentMinSelect = currentMin
            // Builds a label with singular or plural units and only non-zero parts. A " | "
            // separator follows a part only if a later part is non-zero. Example: 1 day, 2 hours,
            // 0 min gives "1 day | 2 hours"; 2 days, 0 hours, 30 min gives "2 days | 30 mins"; all
            // zero leaves the label empty.
            dialog.selectedBack = { day, hours, min ->
                currentDay = day
                currentHours = hours
                currentMin = min


                var builder = StringBuilder()

                if (currentDay != 0) {

                    var daysText = ""

                    if (currentDay > 1) {
                        daysText = string(com.ralrofen.common.R.string.label_days).lowercase()
                    } else {
                        daysText = string(com.ralrofen.common.R.string.label_day).lowercase()
                    }

                    builder.append(
                        if (currentHours > 0 || currentMin > 0) {
                            "$currentDay $daysText | "
                        } else {
                            "$currentDay $daysText"
                        }
                    )

                }

                if (currentHours != 0) {

                    var hoursText = ""

                    if (currentHours > 1) {
                        hoursText = string(com.ralrofen.common.R.string.label_hours).lowercase()
                    } else {
                        hoursText = string(com.ralrofen.common.R.string.label_hour).lowercase()
                    }
                    builder.append(
                        if (currentMin > 0) {
                            "$currentHours $hoursText | "
                        } else {
                            "$currentHours $hoursText"
                        }
                    )
                }

                if (currentMin != 0) {

                    var minsText = ""

                    if (currentMin > 1) {
                        minsText = string(com.ralrofen.common.R.string.label_mins).lowercase()
                        builder.append("$currentMin ${minsText}")
                    } else {
                        minsText = string(com.ralrofen.common.R.string.label_min).lowercase()
                        builder.append("$currentMin ${minsText}")
                    }


                }



                pollLengthTv.text = builder
            }
            dialog.show()
        }
    }

    private fun initToolBar() {
        getToolbar().left(com.ralrofen.common.R.drawable.icon_back).click {
            showBackDialog()
        }


        getToolbar().center(string(com.ralrofen.common.R.string.label_add_a_poll).uppercase())

        rightText = getToolbar().right(string(com.ralrofen.common.R.string.post_upper))
        // Runs before initRecycleView fills the list, so the button starts disabled.
        bindRightState()
        rightText?.click {
            doPost()
        }
    }

    private fun doPost() {
        val builder = StringBuilder()
        // Empty choices are skipped. Each other choice is preceded by "@" unless it is the first
        // one appended.
        for ((index, model) in choiceItemList.withIndex()) {
            if (!TextUtils.isEmpty(model.voteContent)) {
                if (builder.isNotEmpty()) {
                    builder.append("@" + model.voteContent)
                } else {
                    builder.append(model.voteContent)
                }
            }
        }
        // The post time in milliseconds doubles as the local id of the cached post.
        val timeStamp = System.currentTimeMillis()
        val title = askQuestionEt.text.toString().trim()
        val content = builder.toString()

        val cacheBlog = CacheBlog(
            localId = timeStamp,
            title = title,
            pollOptions = content
        )
        // The service receives the whole CacheBlog as an extra. The activity finishes right away
        // and does not wait for the upload.
        val intent = Intent(this, PostBlogService::class.java)
        intent.putExtra("blog_cache", cacheBlog)
        startService(intent)
        finish()
    }

    /**
     * Example: question "Lunch?" with choices "Pizza" and "  " counts one filled choice (the blank
     * one is trimmed to ""), so the button stays disabled and shows the sub-theme color.
     */
    private fun bindRightState() {
        var enableWithEditText = 0
        for (model in choiceItemList) {
            if (!model.voteContent.isBlank()) {
                enableWithEditText++
            }
        }
        if (askQuestionEt.text.trim().isNotEmpty() && enableWithEditText >= 2) {
            rightText?.setTextColor(color(this, com.ralrofen.common.R.color.text_theme))
            rightText?.isEnabled = true
        } else {
            rightText?.setTextColor(color(this, com.ralrofen.common.R.color.text_sub_theme))
            rightText?.isEnabled = false
        }
    }

    class VoteChoiceAdapter :
        BaseQuickAdapter
            <VoteChoiceLocalModel, BaseViewHolder>(com.ralrofen.common.R.layout.item_voting_choice) {
        override fun convert(holder: BaseViewHolder, item: VoteChoiceLocalModel) {
            // A row shows either the text input or the add button, never both, depending on
            // isAddItem.
            holder.setVisible(com.ralrofen.common.R.id.votingInputView, !item.isAddItem)
            holder.setVisible(com.ralrofen.common.R.id.addChoiceView, item.isAddItem)
            val votingInputView = holder.getView<ConstraintLayout>(com.ralrofen.common.R.id.votingInputView)
            val choiceLength = holder.getView<TextView>(com.ralrofen.common.R.id.choiceLength)
            val votingInput = holder.getView<EditText>(com.ralrofen.common.R.id.votingInput)

            votingInput.filters = arrayOf<InputFilter>(
                EmojiInputFilter(),
                LengthInputFilter(25)
            )
            // Hints number rows from 1; rows after the second also get the option label appended.
            votingInput.hint = "${string(com.ralrofen.common.R.string.label_choice)} ${holder.absoluteAdapterPosition + 1}"
            if (holder.absoluteAdapterPosition + 1  > 2) {
                votingInput.hint = "${string(com.ralrofen.common.R.string.label_choice)} ${holder.absoluteAdapterPosition + 1} ${string(com.ralrofen.common.R.string.label_choice_option)}"
            }
            //判断是否获取焦点
            votingInput.setOnFocusChangeListener { v, hasFocus ->
                votingInputView.setBackgroundResource(
                    if (hasFocus) {
                        com.ralrofen.common.R.drawable.shape_voting_choice_select
                    } else {
                        com.ralrofen.common.R.drawable.shape_voting_choice_un_select
                    }
                )
                choiceLength.visible(hasFocus)

            }

            // Views are recycled, so the previous item's watcher is kept in the tag and removed
            // first. Otherwise setText below would write this item's text into another item's
            // model.
            val t: TextWatcher? = votingInput.tag as? TextWatcher
            if (t != null) {
                votingInput.removeTextChangedListener(t)
            }

            // Set before the new watcher is attached, so binding does not trigger contentCallBack.
            votingInput.setText(item.voteContent)

            var watcher = object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                @SuppressLint("SetTextI18n")
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                @SuppressLint("SetTextI18n")
                override fun afterTextChanged(s: Editable) {
                    choiceLength.text = "${s.length}/25"
                    s.apply {
                        // Content is stored trimmed, so whitespace-only input becomes "" and is
                        // skipped by doPost and by both counts.
                        item.voteContent = this.toString().trim()
                        // Uses the holder's position at the time of the edit, which
                        // contentCallBack uses as the index into choiceItemList.
                        contentCallBack?.invoke(item, holder.position)
                    }
                }
            }
            votingInput.addTextChangedListener(watcher)
            votingInput.tag = watcher

        }

        // Set by the activity; while it is null, edits still update the model but the post button
        // is not refreshed.
        var contentCallBack: ((VoteChoiceLocalModel, Int) -> Unit)? = null

    }

    /**
     * Unlike bindRightState, any single non-empty choice or non-blank question is enough to ask
     * before leaving. With nothing entered the screen closes at once.
     */
    private fun showBackDialog() {
        var enableWithEditText = 0
        for (model in choiceItemList) {
            if (model.voteContent.length > 0) {
                enableWithEditText++
            }
        }
        // CANCEL runs an empty action, and DISCARD finishes the activity without posting.
        if (askQuestionEt.text.trim().isNotEmpty() || enableWithEditText > 0) {
            CustomAlertDialog(
                this,
                title = getString(com.ralrofen.common.R.string.label_post_cancel_tip),
                leftText = "CANCEL",
                leftAction = {

                },
                rightText = "DISCARD",
                rightAction = {
                    finish()
                }
            ).show()
        } else {
            finish()
        }
    }

    /**
     * Each touch first goes through hideInputWhenTouchOtherView with the question field and the
     * choice list, then through normal dispatch, so views still receive the event.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        hideInputWhenTouchOtherView(
            this,
            ev,
            mutableListOf<View>(askQuestionEt, votingChoiceRv)
        )
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The system back key takes the same discard check as the toolbar back icon.
     */
    override fun onBackPressed() {
        showBackDialog()
    }
}
