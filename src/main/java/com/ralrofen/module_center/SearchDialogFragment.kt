/*
 * Shows a full-screen dialog that searches one category's list by keyword and pages through the
 * results. Typing turns the search button on and off, and pressing it or the keyboard's search
 * action loads page 1 through request. Pull-to-refresh and load-more also go through request,
 * which fetches 20 items at a time, drops blocked entries, and either replaces or appends the
 * adapter data while keeping currentPage. Row callbacks open the block dialog, the report screen
 * or a detail route. categoryName and typeEntity come lazily from the arguments, and adapter must
 * be set in onViewCreated before any request runs.
 */
package com.ralrofen.module_center

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.morestory.MoreInfoListAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader

/**
 * The no-argument primary constructor is the one the fragment manager uses; the secondary one only
 * fills the arguments bundle.
 */
class SearchDialogFragment() : DialogFragment() {
    // The values go in the arguments, so the fragment manager can recreate the dialog (rotation,
    // process restore) through the no-argument constructor; the context is the host's own.
    constructor(context: Context, categoryName: String, typeEntity: FilterSortTypeEntity) : this() {
        // typeEntity is stored as a JSON string and parsed back on first access of the lazy
        // property at 56, so the parsed object is not carried across recreation.
        arguments = Bundle().apply {
            putString("category_name", categoryName)
            putString("type_entity", JsonUtil.toJson(typeEntity))
        }
    }

    /**
     * A missing argument becomes an empty category name instead of a null.
     */
    private val categoryName: String by lazy { requireArguments().getString("category_name").orEmpty() }
    private val typeEntity: FilterSortTypeEntity by lazy {
        JsonUtil.fromJson(requireArguments().getString("type_entity"), FilterSortTypeEntity::class.java)
    }

    private val back: ImageView by bind(R.id.iv_back)
    private val search: TextView by bind(R.id.tv_search)
    private val etText: EditText by bind(R.id.et_search)
    private val recyclerView: RecyclerView by bind(R.id.rv_list)
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val smartRefresh: SmartRefreshLayout by bind(R.id.smartRefresh)


    private lateinit var adapter: MoreInfoListAdapter
    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter

    private var searchEnable = false
    private var searchKeyword = ""
    /**
     * Page number the next load-more asks for; it starts at 1 and is set to 2 after any refresh
     * that returned items.
     */
    private var currentPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A transparent theme with STYLE_NORMAL is used, and onViewCreated then stretches the
        // window to fill the screen.
        super.setStyle(STYLE_NORMAL, com.ralrofen.common.R.style.TransparentStyle)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_fragment_search, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // dialog is null when the fragment is not shown as a dialog, and the safe calls then skip
        // the resize.
        dialog?.window?.apply {
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
        }

        back.click { dismiss() }

        etText.setOnEditorActionListener { v, actionId, event ->
            // IME search action
            if (actionId == 3) {
                searchKeyword = etText.text.toString()
                request(true)
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        etText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Whitespace-only text counts as empty, so "   " keeps the button disabled while " a"
            // enables it.
            override fun afterTextChanged(s: Editable?) {
                val text = etText.text
                if (text.trim().isNotEmpty()) {
                    changeEnable(true)
                } else {
                    changeEnable(false)
                }
            }
        })
        // The button starts disabled and is enabled only after an edit leaves non-blank text.
        changeEnable(false)
        search.click {
            val enable = search.isEnabled
            if (!enable) return@click
            // The keyword is taken untrimmed, so leading or trailing spaces are sent to the server
            // as typed.
            searchKeyword = etText.text.toString()
            if (!TextUtils.isEmpty(searchKeyword) || (TextUtils.isEmpty(searchKeyword) && adapter.data.isEmpty())) {
                // autoRefresh plays the header animation and fires the refresh listener below,
                // which calls request(true); the keyboard is then hidden.
                smartRefresh.autoRefresh()
                search.context.hiddenInputMethod(etText)
            }
        }
        // The adapter is built after the listeners above that read it, which works because they
        // run only on later user actions.
        adapter =
            MoreInfoListAdapter(
                hasPhoto = false,
                hasVideo = false,
                this::block,
                this::report,
                categoryName
            ).apply {
                setOnItemClickListener { _, _, position ->
                    "/tabAppCenter/more_info_detail".go(context) {
                        // The clicked entry is passed to the detail route as JSON, together with
                        // the category name.
                        withString("more_info_entity", JsonUtil.toJson(this@apply.data[position]))
                        withString("category_name", categoryName)
                    }
                }
            }
        baseRefreshHeader = BaseListRefreshHeader(requireContext())
        baseRefreshFooter = BaseListRefreshFooter(requireContext())
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
        // 刷新
        smartRefresh.setOnRefreshListener {
            request(true)
        }
        // 加载更多
        smartRefresh.setOnLoadMoreListener {
            request()
        }
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
    }


    private fun changeEnable(enable: Boolean) {
        search.isEnabled = enable
        if (enable) {
            search.setTextColor(color(com.ralrofen.libs.R.color.text_theme))
        } else {
            search.setTextColor(color(com.ralrofen.common.R.color.color_888888))
        }
    }

    // 设置上下拉
    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        // A refresh still in progress is finished before its header is replaced, so the old
        // indicator does not stay active.
        if (smartRefresh.isRefreshing) smartRefresh.finishRefresh()
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }

    /**
     * The dialog's first callback receives the text the user entered and sends the block request.
     * Its trailing callback opens the report screen for the same entry.
     */
    private fun block(item: MoreInfoStoryEntity) {
        val blockUserDialog = BlockUserDialog(
            requireContext(),
            { content ->
                ApiService.api
                    .blockUser(item.userId, content)
                    .compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber<BooleanEntity>(this, { booleanEntity ->
                        if (booleanEntity.result) {
                            // The event is posted only when the server reports success. The user's
                            // rows already shown are not removed from this list here.
                            EventBusHelper.post(
                                UpdateUserStateEvent(
                                    item.userId,
                                    0,
                                    1
                                )
                            )
                        }
                        // The cached user info is removed after any successful response, even when
                        // result is false.
                        UserManager.getInstance().removeUserInfo(item.userId)
                    }, { ex ->
                        ToastUtils.textToast(ex.message)
                    }))
            }
        ) { report(item) }
        blockUserDialog.show()
    }

    private fun report(item: MoreInfoStoryEntity) {
        "/setting/report_feedback".go(context) {
            withString("user_id", item.userId)
        }
    }

    /**
     * isRefresh loads page 1 and replaces the list. isChange also clears the list first and
     * scrolls to the top. With neither, page currentPage is appended. For example, after a refresh
     * currentPage is 2, and a load-more that returns 20 items moves it to 3.
     */
    private fun request(isRefresh: Boolean = false, isChange: Boolean = false) {
        if (isChange) {
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            currentPage = 1
        }
        // The loading view appears only when nothing is on screen, so a refresh over existing
        // results keeps them visible until the response arrives.
        if (adapter.data.isEmpty()) {
            dataLoading.showLoading()
        }
        ApiService.api
            .getMoreInfoList(categoryName, searchKeyword, typeEntity.value, 20, if (!isRefresh) currentPage else 1)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<List<MoreInfoStoryEntity>>(this, { list ->
                val filters = list.filter { item -> item.blocked != 1 && item.blockedMe != 1 }
                // filters leaves out entries the user blocked or that blocked the user, so an
                // appended page can hold fewer than 20 rows.
                if (!isRefresh && !isChange) {

                    adapter.data.addAll(filters)
                } else {

                    adapter.setList(filters)
                    if (isChange) recyclerView.scrollToPosition(0)
                }
                adapter.notifyDataSetChanged()

                if (adapter.data.isNotEmpty()) {
                    dataLoading.showContentView()
                } else {
                    dataLoading.showEmptyView()
                }

                // The page only advances when the server returned at least one item. After a
                // refresh or change, page 1 is done, so the next load-more asks for page 2.
                if (list.isNotEmpty()) {
                    // list is the unfiltered response, so a page whose items were all filtered out
                    // still advances the page.
                    if (!isRefresh && !isChange) {
                        ++currentPage
                    } else {
                        currentPage = 2
                    }
                }
            }, {
                // A failure shows the error view only when the list is empty. Its retry clears the
                // list and reloads page 1. When rows are already shown, the failure leaves them
                // unchanged.
                if (adapter.data.isEmpty()) {
                    dataLoading.showErrorView { request(true, true) }
                }
            }, {
                // Both indicators are finished, so whichever of refresh or load-more started this
                // request stops its animation.
                smartRefresh.finishRefresh()
                smartRefresh.finishLoadMore()
            }))
    }


}
