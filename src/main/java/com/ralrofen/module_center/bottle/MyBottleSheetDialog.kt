/*
 * Shows the user's bottles in a bottom sheet dialog, with a loading, empty or error state and a
 * pull-up to load more. The caller owns the list and the loading: it passes in a mutable list and
 * a callback, fills the list, then calls updateData with the outcome. Calling show with a state
 * code picks the first view state. Deleting a bottle asks for confirmation, calls the API, and
 * posts an event on success.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ralrofen.module_center.bottle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.data.entity.DraftBottleEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.DraftBottleEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.ConversationSwipeMenuLayout
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.ralrofen.common.R as CommonR

/**
 * The sheet keeps the caller's list object and reads it on every refresh, so changes the caller
 * makes to it appear after the next updateData; loadMyBottleCallback receives the bottle type and
 * false on both load-more and error retry.
 */
class MyBottleSheetDialog(private val baseActivity: BaseActivity, private val myBottlesList: MutableList<DraftBottleEntity>
, private val loadMyBottleCallback: (bottleType: Int, isRefresh: Boolean) -> Unit) :
    BottomSheetDialog(baseActivity, CommonR.style.MoreDialog_Sheet) {
    var bottleType = 0
        private set
    /**
     * Read only by initRequestState: 1 means data loaded, 2 means loading failed, and any other
     * value shows the loading state.
     */
    private var requestMyBottleState = 0
    private val listAdapter = MyBottleAdapter { item, swipeMenuLayout -> deleteBottle(item, swipeMenuLayout) }
    /*
    * 数据是否正在加载
    * */
    private var isLoading = true
    /**
     * Set in show(Int) and cleared in dismiss; updateData touches views only while it is true.
     */
    private var isShow = false
    private lateinit var refreshLayout: SmartRefreshLayout
    private lateinit var recycler: RecyclerView
    private lateinit var loadingView: DataLoadingView
    private lateinit var blankView: View
    /**
     * Read only in onCreate, so setPadding must be called before the first show to take effect.
     */
    private var bottom = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val view = LayoutInflater.from(context).inflate(R.layout.bottle_bottom_sheet, null, false)
        this.setContentView(view)
        refreshLayout = view.findViewById(R.id.refresh_layout)
        val header = BaseListRefreshHeader(refreshLayout.context)
        val footer = BaseListRefreshFooter(refreshLayout.context)
        refreshLayout.setRefreshHeader(header)
        refreshLayout.setRefreshFooter(footer)
        // Pull-to-refresh is off; only pull-up load-more is enabled, and it asks the caller for
        // the next page.
        refreshLayout.setEnableRefresh(false)
        refreshLayout.setOnLoadMoreListener {
            loadMyBottleCallback(bottleType,false)
        }
        this.recycler = view.findViewById(R.id.bottleList)
        this.loadingView = view.findViewById(R.id.container)
        // For example, setPadding(40) gives a bottom padding of 40 plus dp2Px(8).
        loadingView.setPadding(0, dp2Px(24), 0, bottom + dp2Px(8))
        blankView = view.findViewById(R.id.blank_view)
        blankView.click {
            dismiss()
        }
        val layoutParams = loadingView.layoutParams
        // Fixes the content height at 80% of the screen; a 2000 px screen gives 1600 px.
        layoutParams.height = (ScreenUtil.getScreenHeight() * 0.8).toInt()
        loadingView.layoutParams = layoutParams
        if (this.window != null) {
            // The inflated view's parent is the sheet container, which BottomSheetBehavior needs;
            // it opens fully expanded and cannot be dragged.
            val parent = view.parent as View
            val behavior = BottomSheetBehavior.from(parent)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.isDraggable = false
        }
        recycler.layoutManager = LinearLayoutManager(recycler.context)
        // The adapter gets the same list object, so items the caller appends show up after a
        // notify.
        listAdapter.data = myBottlesList
        recycler.adapter = listAdapter
        listAdapter.notifyDataSetChanged()
        // With an empty list, the loading view stays in its default state until show(Int) picks
        // one.
        if (myBottlesList.isNotEmpty()){
            loadingView.showContentView()
        }
        view.findViewById<View>(R.id.cancel).click {
            dismiss()
        }

    }

    fun setPadding(paddingBottom: Int) {
        bottom = paddingBottom
    }

    /**
     * Call this after each load attempt. When the list is empty, success chooses the empty view
     * over the error view; a non-empty list always shows content.
     */
    fun updateData(success: Boolean) {
        isLoading = false
        // While hidden only isLoading is cleared; show(Int) then rebuilds the view from its own
        // state code.
        if (isShow) {
            refreshLayout.finishRefresh()
            refreshLayout.finishLoadMore()
            recycler.adapter?.notifyDataSetChanged()
            if (myBottlesList.isNotEmpty()){
                loadingView.showContentView()
                listAdapter.data = myBottlesList
                listAdapter.notifyDataSetChanged()
            }else{
                if (success){
                    loadingView.showEmptyView()
                    val pickBtn = loadingView.emptyLayout.findViewById<Button>(R.id.pick)
                    pickBtn.click {
                        dismiss()
                    }
                }else{
                    loadingView.showErrorView()
                    loadingView.setErrorClickListener {
                        loadMyBottleCallback(bottleType,false)
                    }
                }
            }

        }
    }

    /**
     * The first show() runs onCreate, so the lateinit views exist before initRequestState uses
     * them.
     */
    fun show(requestMyBottleState: Int) {
        show()
        isShow = true
        this.requestMyBottleState = requestMyBottleState
        initRequestState()
    }

    private fun initRequestState() {
        when(requestMyBottleState){
            // data loaded successfully
            1 -> {
                if (myBottlesList.isNotEmpty()) {
                    loadingView.showContentView()
                    listAdapter.data = myBottlesList
                    listAdapter.notifyDataSetChanged()
                }else{
                    loadingView.showEmptyView()
                    val pickBtn = loadingView.emptyLayout.findViewById<Button>(R.id.pick)
                    pickBtn.click {
                        dismiss()
                    }
                }
            }
            // loading failed
            2 -> {
                loadingView.showErrorView()
                loadingView.setErrorClickListener {
                    loadMyBottleCallback(bottleType,false)
                }
            }
            else -> {
                // Any code other than 1 or 2, such as 0, shows the spinner and waits for
                // updateData.
                isLoading = true
                loadingView.showLoading()
            }
        }
    }

    /**
     * Clears isShow first, so later updateData calls leave the views alone.
     */
    override fun dismiss() {
        isShow = false
        super.dismiss()
    }

    /**
     * Both dialog buttons close the swipe menu first. On confirm, the delete request runs on the
     * IO thread with the activity's loading indicator, and an API error appears as a toast.
     */
    private fun deleteBottle(item: DraftBottleEntity, swipeMenuLayout: ConversationSwipeMenuLayout) {
        val title = string(R.string.bottle_delete_title)
        val message = string(R.string.bottle_delete_content)
        val cancel = string(CommonR.string.label_cancel)
        val confirm = string(CommonR.string.delete_upper)
        CustomAlertDialog(context
                , title
                , message
                , cancel
                , confirm
                , cancelColor = CommonR.color.color_666666
                , confirmColor = CommonR.color.text_theme
                , cancelBlock = { swipeMenuLayout.quickClose() },
                confirmBlock = {
                    swipeMenuLayout.quickClose()
                    ApiService.getApi().deleteBottle(item.relevanceId)
                        .compose(RxUtil.ioMain())
                        .compose(baseActivity.withLoading())
                        .subscribe(HttpResultSubscriber(baseActivity, {
                           // Removing the item from myBottlesList is not done here; the posted
                           // event carries the deleted item to whoever handles it.
                           EventBusHelper.post(DraftBottleEvent(item, "type_draft_delete"))
                        }, { e: ApiException ->
                            ToastUtils.textToast(e.message)
                        }, {

                        }))
        }).show()
    }

}
