package com.ralrofen.user.fragment

import android.view.View
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.PageScrollTopInterface
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.event.AnswerQuestionEvent
import com.ralrofen.common.event.ChangeQuestionTabEvent
import com.ralrofen.common.event.UpdateAnswerEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.AnsweredAdapter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Fragment listing the current user's answered questions, with two looks and behaviours picked by
 * isSecondEdition, kept in step through EventBus updates.
 */
class AnsweredFragment : BaseFragment(), PageScrollTopInterface {
    /**
     * Read once in initView from the "is_second_edition" argument and passed on to the adapter,
     * the text styling, the answer-button action and the edit screen.
     */
    internal var isSecondEdition = false
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val mAnsweredList: RecyclerView by bind(R.id.mAnsweredList)
    private lateinit var mAdapter: AnsweredAdapter
    private val tvAnswerCount: TextView by bind(R.id.tvAnswerCount)
    /**
     * Handed to the adapter at construction; fetched results are appended here before the adapter
     * is notified, and item clicks read from it by position.
     */
    internal val questionList = ArrayList<QuestionEntity>()
    override fun getLayoutResId(): Int {
        return com.ralrofen.user.R.layout.fragment_answered
    }

    override fun initView(root: View) {
        // A missing argument bundle or key yields false, the first-edition behaviour.
        isSecondEdition = arguments?.getBoolean("is_second_edition") == true

        // Registered before any loading starts so update events can reach this fragment; onDestroy
        // unregisters it.
        EventBusHelper.register(this)
        tvAnswerCount.setTextColor(color(if (isSecondEdition) com.ralrofen.libs.R.color.text_theme else com.ralrofen.common.R.color.color_888888))
        tvAnswerCount.typeface = ResourcesCompat.getFont(
            BaseApplication.gContext,
            if (isSecondEdition) com.ralrofen.libs.R.font.hind_medium else com.ralrofen.libs.R.font.mm_hind_medium
        )
        // initList must run before getAnsweredList, because the list's success callback uses the
        // lateinit mAdapter.
        initList()
        initListener()
        getAnsweredList()
    }

    private fun initListener() {
        // Second edition opens the category screen; otherwise it posts an event asking another
        // component to switch question tabs.
        findViewById<View>(R.id.btnAnswerQuestion).click {
            if (isSecondEdition) {
                go("/user/question_categories")
            } else {
                EventBusHelper.post(ChangeQuestionTabEvent())
            }
        }
    }

    private fun initList() {
        // The adapter reports a chosen answer as a question id and answer id, which are sent to
        // the server.
        mAdapter = AnsweredAdapter(questionList, isSecondEdition) { questionId, answerId ->
            updateAnswerQuestion(questionId, answerId)
        }
        mAdapter.setOnItemClickListener { _, _, position ->
            go("/user/editFunQuestion") {
                // The clicked entity is passed to the edit screen as a JSON string.
                withString("question_data_key", JsonUtil.toJson(questionList[position]))
                withBoolean("is_second_edition", isSecondEdition)
            }
        }

        mAnsweredList.run {
            layoutManager = LinearLayoutManager(context)
            // Puts 16dp between rows and after the last row, but none above the first.
            addLinearItemDecoration(
                space = 16.dp2Px(),
                showFirst = false,
                showLast = true
            )
            adapter = mAdapter
        }
    }

    private fun updateAnswerQuestion(questionId: String, answerId: String) {
        // Shows a loading indicator during the request; only a true result changes the local data.
        ApiService.api.updateAnswerQuestion(questionId, answerId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                if (it.result) {
                    // Every entity with the matching questionId gets the new answerId; no adapter
                    // refresh is made here.
                    mAdapter.data.forEach { entity ->
                        if (entity.questionId == questionId) {
                            entity.answerId = answerId
                        }
                    }
                }
            }, { }))
    }

    private fun getAnsweredList() {
        // A response with items shows the list; an empty one shows the empty view and leaves the
        // count text unchanged.
        dataLoading.showLoading()
        ApiService.api.getAnsweredListBySelf()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                if (it.isNotEmpty()) {
                    dataLoading.showContentView()
                    questionList.addAll(it)
                    mAdapter.notifyDataSetChanged()
                    if (questionList.isNotEmpty()) {
                        // For example, 3 fetched items give "3 answered".
                        tvAnswerCount.text = "${questionList.size} answered"
                    } else {
                        tvAnswerCount.gone()
                    }
                } else {
                    dataLoading.showEmptyView()
                }
            }, { }))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateAnswerEvent(event: UpdateAnswerEvent) {
        // Only the first entity with a matching questionId is updated. The return stops the loop
        // so that one row alone is redrawn.
        mAdapter.data.forEachIndexed { index, entity ->
            if (entity.questionId == event.questionEntity.questionId) {
                entity.answerId = event.questionEntity.answerId
                mAdapter.notifyItemChanged(index)
                return
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateAnswerEvent(eventNeedNext: AnswerQuestionEvent) {
        // A newly answered question goes to the top. Showing the content view replaces an empty
        // view left by an empty first load.
        mAdapter.addData(0, eventNeedNext.questionEntity)
        dataLoading.showContentView()
        // The count comes from the adapter, so 3 existing items plus this one give "4 answered".
        tvAnswerCount.text = "${mAdapter.data.size} answered"
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    override fun onScrollTop() {
        // Jumps to the first row without animation.
        mAnsweredList.scrollToPosition(0)
    }
}
