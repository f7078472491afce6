/*
 * Shows a quiz as a horizontal list with one page per question, which the user moves through only
 * by picking answers, then sends the answers and passes the score on through the view model shared
 * with the activity. initView resets the answer state, sets up the list and requests the
 * questions; a successful load fills the adapter and sizes the progress bar. Each answer click
 * stores the answer id for the current page and then either moves to the next page or, on the last
 * page, posts all ids joined by commas. On success the score and the result route are written into
 * the shared view model.
 */
package com.ralrofen.module_center.millionairetest

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.View

import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.MillionaireQuestionEntity
import com.ralrofen.common.extend.bindPagerStyle
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.CommonTopProgressBar
import com.ralrofen.common.view.NestedRecyclerView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.module_center.R

@Route(path = "/tabAppCenter/millionaire_test_queslist")
class MillionaireQuesListFragment : BaseFragment() {

    override val layoutResId: Int
        get() = R.layout.fragment_millionaire_queslist

    private val rvContent: NestedRecyclerView by bind(R.id.rvContent)
    private val millionaireTestViewModel: MillionaireTestViewModel by activityViewModels()
    private val topProgressBar: CommonTopProgressBar by bind(R.id.topProgressBar)
    /**
     * Created in initView; nextQuestion reads its data size to detect the last page.
     */
    private var adapter: SlipViewAdapter? = null

    override fun initView(root: View) {
        // The answer list is a field of the fragment, so it is emptied here to drop answers kept
        // from an earlier view.
        millionaireTestViewModel.isAnswer().value = false
        optionIdList.clear()
        bindRvManager()

        bindPagerStyle(rvContent)
        rvContent.itemAnimator = DefaultItemAnimator()
        adapter = SlipViewAdapter().apply {
            callBack = {
                if (it.isNotEmpty()) {
                    millionaireTestViewModel.isAnswer().value = true
                    // Overwrites the entry for a page answered again, else appends. Indices match
                    // pages because pages are answered in order: answering page 0 and then page 1
                    // leaves two entries at indices 0 and 1.
                    if (optionIdList.size > currentPos) optionIdList[currentPos] = it else optionIdList.add(it)
                    nextQuestion()
                }
            }
        }
        rvContent.adapter = adapter

        rvContent.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Scrolling happens only through scrollToPosition, so this follows each page
                // change. The bar is 1-based, so page 0 shows 1.
                currentPos = (rvContent.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                topProgressBar.setCurrentProgress(currentPos + 1)
            }
        })

        requestQuestions()
    }

    private var currentPos = 0
    private fun nextQuestion() {
        // With 10 questions the last page is currentPos 9, which submits instead of scrolling.
        if (currentPos == adapter?.data?.size!! - 1) {
            saveOption(optionIdList.joinToString(separator = ","))
        } else {
            rvContent.scrollToPosition(currentPos + 1)
            // Rebinds the next page so convert refreshes its question view.
            adapter?.notifyItemChanged(currentPos + 1)
        }
    }

    private fun bindRvManager() {
        rvContent.layoutManager = object : LinearLayoutManager(context, HORIZONTAL, false) {
            // pages are only advanced by answering a question
            override fun canScrollHorizontally(): Boolean = false
        }
    }

    private val loadingView : DataLoadingView by bind(R.id.loading)
    internal fun requestQuestions() {
        loadingView.showLoading()
        // The question type falls back to 0 when unset.
        ApiService.getApi().getQuizQuesList(millionaireTestViewModel.type.value ?: 0).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, {
                // An empty result shows the empty view. A failure shows an error view whose retry
                // calls this method again.
                if (it.isEmpty()) {
                    loadingView.showEmptyView()
                } else {
                    loadingView.showContentView()
                    bindData(it)
                }
            }, {
                loadingView.showErrorView {
                    requestQuestions()
                }
            }))
    }

    var optionIdList: MutableList<String> = mutableListOf()
    private fun saveOption(result: String) {
        // Type falls back to 1 and the user id to an empty string when there is no user.
        ApiService.getApi().saveMillionaireResult(
            millionaireTestViewModel.type.value ?: 1, result, UserManager.getInstance().getUser()?.userId ?: ""
        ).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(null, {
                // Type 1, or unset, logs the Mi event name; any other type logs the Bi name.
                AnalysisHelper.logEvent(
                    if ((millionaireTestViewModel.type.value
                            ?: 1) == 1
                    ) "AppCenter_Mi_SeeResultsButton_Click" else "AppCenter_Bi_SeeResultsButton_Click"
                )
                millionaireTestViewModel.score.value = it.score
                // The result route is only stored in the shared currentPage value; no navigation
                // happens here.
                millionaireTestViewModel.currentPage.value = "/tabAppCenter/main_millionaire_result"
            }, {
                ToastUtils.textToast(it.message)
            }
            ))
    }

    private fun bindData(data: List<MillionaireQuestionEntity>) {
        // setList replaces any earlier question list.
        adapter?.setList(data)
        topProgressBar.setMaxProgress(data.size)
        topProgressBar.setCurrentProgress(1)
        // keep and prefetch every question page
        rvContent.setItemViewCacheSize(data.size)
        // Replaces the manager from bindRvManager but keeps horizontal scrolling disabled, and
        // prefetches as many items as there are questions.
        rvContent.layoutManager = object : LinearLayoutManager(rvContent.context, HORIZONTAL, false) {
            override fun canScrollHorizontally(): Boolean = false
        }.apply {
            initialPrefetchItemCount = data.size
        }
    }

    class SlipViewAdapter : BaseQuickAdapter<MillionaireQuestionEntity, BaseViewHolder>(R.layout.item_millionaire_question_slip_view) {
        /**
         * Receives the answer id chosen on any page.
         */
        var callBack: ((String) -> Unit)? = null
        override fun convert(holder: BaseViewHolder, item: MillionaireQuestionEntity) {
            val questionView = holder.getView<MillionaireQuestionView>(R.id.questionView)
            // Refreshed on every bind, so a recycled holder shows its new item's question.
            questionView.refresh(item)
            questionView.setQuestionViewItemClickListener(object :
                MillionaireQuestionView.QuestionViewItemClickListener {

                override fun itemClick(answerId: String) {
                    callBack?.invoke(answerId)
                }
            })}
    }
}
