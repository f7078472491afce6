/*
 * Builds a paged, pull-to-refresh list screen that subclasses fill in by supplying an adapter and
 * a request. initView wires the SmartRefreshLayout and RecyclerView, installs the subclass adapter
 * and requests page START_PAGE_NUM at once. Every load goes through httpRequest, which hands the
 * result to onSuccess or onFailed. Those either replace the list for the first page or append to
 * it for later pages, and they swap the adapter's empty view between the loading, empty and error
 * layouts. When the items are ListUserEntity, pages are deduplicated by userId, and event-bus user
 * updates change or remove matching rows; registration happens in initView and unregistration in
 * onDestroy.
 */
package com.ralrofen.common

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * @property needInitLoading 刚进列表时是否显示加载视图，默认是
 *
 * 引用子类例子：
 *
 * class XXXListFragment : BaseListFragment<XXXEntity>() {
 *
 * override fun initListView() {}
 *
 * override fun createAdapter(): BaseQuickAdapter<XXXEntity, BaseViewHolder> = XXXListAdapter().apply {
 *   setOnItemChildClickListener { adapter, view, position -> }
 * }
 *
 * override fun createRequest(): Flowable<HttpResult<List<XXXEntity>>> = HttpServiceManager
 *     .createService(XXXHttpService::class.java).getList(pageNum)
 * }
 *
 */
abstract class BaseListFragment<T> : BaseFragment(), PageScrollTopInterface {

  protected open val needInitLoading = true

  lateinit var srlContent: SmartRefreshLayout
    protected set
  lateinit var rvList: RecyclerView
    protected set

  private lateinit var baseRefreshHeader: BaseListRefreshHeader
  private lateinit var baseRefreshFooter: BaseListRefreshFooter

  /**
   * Last page asked for. Load-more raises it before the request, and a failed or empty later page
   * lowers it again so the same page is asked for next time.
   */
  var pageNum = START_PAGE_NUM
    protected set
  /**
   * Loaded items held beside the adapter's own data; the userId duplicate check and blocked-user
   * removal read and change it.
   */
  var dataList = ArrayList<T>()
    protected set

  lateinit var adapter: BaseQuickAdapter<T, BaseViewHolder>
    protected set

  protected lateinit var loadingView: View
  protected lateinit var errorView: View
  lateinit var emptyView: View
    protected set

  override fun getLayoutResId(): Int = R.layout.fragment_base_list

  override fun initView(root: View) {
    EventBusHelper.register(this)
    srlContent = findViewById(R.id.srl_content)
    rvList = findViewById(R.id.rv_list)
    loadingView = createLoadingView()
    errorView = createErrorView()
    emptyView = createEmptyView()
    baseRefreshHeader = BaseListRefreshHeader(requireContext())
    baseRefreshFooter = BaseListRefreshFooter(requireContext())

    rvList.layoutManager = createLayoutManager()
    rvList.addOnScrollListener(onScrollListener)
    initListView()

    // Pull gestures stay off until the first response arrives; both the success and the error
    // callback turn them back on.
    setCanRefreshOrLoadMore(false)
    srlContent.setOnRefreshLoadMoreListener(defaultOnRefreshLoadMoreListener())
    setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)

    val adp = createAdapter()
    if (needInitLoading) {
      adp.setEmptyView(loadingView)
    }
    // Inside run, the name adapter binds to the RecyclerView's property, so the fragment's own
    // field is assigned separately below.
    rvList.run {
      adapter = adp
    }
    adapter = adp

    // Comes after the adapter field is set, because onSuccess and onFailed use the adapter.
    httpRequest(START_PAGE_NUM)
  }

  override fun onScrollTop() {
    // onScrollTop may be called before initView has run, so it does nothing until the list exists.
    if (::rvList.isInitialized)
      rvList.scrollToPosition(0)
  }

  protected abstract fun createRequest(): Flowable<HttpResult<List<T>>>

  protected open fun onRequestFinish() {}
  protected open fun onLoadNoMore() {}

  protected open fun recyclerViewOnScrolled() {}

  protected open fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
    // An active refresh is finished first so the old header is not left mid-animation when
    // replaced.
    if (srlContent.isRefreshing) {
      srlContent.finishRefresh()
    }
    srlContent.run {
      setRefreshHeader(header)
      setRefreshFooter(footer)
    }
  }

  protected open fun defaultOnRefreshLoadMoreListener() = object : OnRefreshLoadMoreListener {
    override fun onRefresh(refreshLayout: RefreshLayout) {
      httpRequest(START_PAGE_NUM)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
      pageNum++
      httpRequest(pageNum)
    }
  }

  open fun httpRequest(pageNum: Int) {
    // Stored so onFailed and onSuccess can roll the page back on a failed or empty load-more.
    this.pageNum = pageNum
    // Each callback re-enables gestures before the handler runs, so the handler can turn them off
    // again, as an error or empty first page does.
    createRequest().compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this,
      onNext = { list ->
        setCanRefreshOrLoadMore(true)
        onSuccess(list, pageNum)
      }, onError = {
        setCanRefreshOrLoadMore(true)
        onFailed(pageNum)
      }, onComplete = { onRequestFinish() }))
  }

  protected open fun onFailed(pageNum: Int) {
    // A first-page failure empties the list, shows errorView and disables gestures, leaving the
    // error view's click as the way to reload. A later page only rolls back: a failure at page 3
    // leaves pageNum at 2, so the next load-more asks for 3 again.
    if (pageNum == START_PAGE_NUM) {
      srlContent.finishRefresh(false)
      dataList.clear()
      adapter.setList(dataList)
      adapter.removeEmptyView()
      adapter.setEmptyView(errorView)
      setCanRefreshOrLoadMore(false)
    } else {
      srlContent.finishLoadMore(false)
      this.pageNum--
    }
  }

  protected open fun onSuccess(list: List<T>, pageNum: Int) {
    var data = processData(list)
    // Only the first element's type is checked. distinctBy keeps the first item for each userId,
    // so ids [5, 7, 5] become [5, 7].
    if (data.isNotEmpty() && data[0] is ListUserEntity) {
      if (AppUtil.isDebug()) {
        Flog.e("列表", JsonUtil.toJson((data as List<ListUserEntity>).map { it.username }))
      }
      data = data.distinctBy { (it as ListUserEntity).userId }
    }
    adapter.removeEmptyView()
    if (pageNum == START_PAGE_NUM) {
      srlContent.finishRefresh()
      dataList.clear()
      dataList.addAll(data)
      // The adapter is cleared before the new first page is set.
      adapter.setList(null)
      adapter.setList(processDataBeforeAddInAdapter(data))
      // ifEmpty is used only for its side effect: an empty first page shows emptyView and disables
      // gestures.
      data.ifEmpty {
        adapter.setEmptyView(emptyView)
        setCanRefreshOrLoadMore(false)
      }
    } else {
      srlContent.finishLoadMore()
      // An empty later page undoes the increment and reports onLoadNoMore; the empty list still
      // goes on below and adds nothing.
      data.ifEmpty {
        this.pageNum--
        onLoadNoMore()
      }
      // Drops users already loaded. With dataList ids [1, 2] and a page of [2, 3], only 3 is
      // appended.
      if (data.isNotEmpty() && data[0] is ListUserEntity) {
        val existUserIds = dataList.map { (it as ListUserEntity).userId }
        data = data.filter {
          (it as ListUserEntity)
          !existUserIds.contains(it.userId)
        }
      }
      val dataProcessed = processDataBeforeAddInAdapter(data)
      dataList.addAll(dataProcessed)
      adapter.addData(dataProcessed)
    }
  }

  protected open fun processData(it: List<T>): List<T> = it

  protected open fun processDataBeforeAddInAdapter(it: List<T>): List<T> = it

  protected open fun createLayoutManager(): RecyclerView.LayoutManager = LinearLayoutManager(context)

  protected abstract fun initListView()

  protected abstract fun createAdapter(): BaseQuickAdapter<T, BaseViewHolder>

  protected open fun createLoadingView(): View = UIHelper.inflate(context, R.layout.layout_base_loading_view)

  protected open fun createErrorView(): View = UIHelper.inflate(context, R.layout.layout_base_error_view)
    .apply {
      // Retry shows the loading view, turns gestures back on and reloads from the first page.
      click {
        adapter.setEmptyView(loadingView)
        setCanRefreshOrLoadMore(true)
        httpRequest(START_PAGE_NUM)
      }
    }

  protected open fun createEmptyView(): View = UIHelper.inflate(context, R.layout.layout_base_empty_view)
    .apply {
      customEmptyView(rootView = this)
    }

  open fun setCanRefreshOrLoadMore(canDo: Boolean) {
    srlContent.run {
      setEnableRefresh(canDo)
      setEnableLoadMore(canDo)
    }
  }

  /**
   * Each label and button is hidden when its string is empty. The icon is hidden when iconDrawable
   * is null, and a non-empty animJsonPath hides the icon and shows the Lottie animation instead.
   * By default the first button reloads page one.
   */
  protected open fun customEmptyView(
    rootView: View, titleStr: String = R.string.empty.string(),
    block: () -> Unit = { httpRequest(START_PAGE_NUM) },
    buttonStr: String = R.string.retry.string(),
    contentStr: String = "",
    iconDrawable: Drawable? = this.drawable(R.drawable.empty_default),
    button2Str: String = "",
    button2Fun: (() -> Unit)? = {},
    animJsonPath: String? = ""
  ) {
    val title = rootView.findViewById<TextView>(R.id.tvEmptyTitle)
    val desc = rootView.findViewById<TextView>(R.id.tvEmptyContent)
    val btnRe = rootView.findViewById<TextView>(R.id.btReload)
    val btnTo = rootView.findViewById<Button>(R.id.bt02)
    val iconIv = rootView.findViewById<ImageView>(R.id.ivIcon)
    val lav = rootView.findViewById<LottieAnimationView>(R.id.ivEmptyAnim)
    title.text = titleStr
    title.visible(titleStr.isNotEmpty())
    desc.text = contentStr
    desc.visible(contentStr.isNotEmpty())
    btnRe.text = buttonStr
    btnRe.visible(buttonStr.isNotEmpty())
    btnRe.click {
      block()
    }
    btnTo.text = button2Str
    btnTo.visible(button2Str.isNotEmpty())
    btnTo.click { button2Fun?.invoke() }
    iconDrawable?.let {
      iconIv.setImageDrawable(iconDrawable)
      iconIv.visible()
    } ?: iconIv.gone()
    if (animJsonPath.isNullOrEmpty()) lav.gone() else {
      iconIv.gone()
      lav.setAnimation(animJsonPath)
      lav.visible(true)
    }
  }

  /**
   * Rebuilds the empty view and attaches it only when the adapter holds no items, disabling
   * gestures in that case.
   */
  protected fun refreshEmptyView() {
    emptyView = createEmptyView()
    if (adapter.data.isEmpty()) {
      adapter.setEmptyView(emptyView)
      setCanRefreshOrLoadMore(false)
    }
  }

  override fun onDestroyView() {
    // The listener lives in a field, so the same instance added in initView is removed here.
    rvList.removeOnScrollListener(onScrollListener)
    super.onDestroyView()
  }

  override fun onDestroy() {
    EventBusHelper.unregister(this)
    super.onDestroy()
  }

  /**
   * Runs on the main thread. An isLiked or canWink value of -1 leaves that field unchanged.
   * Changed rows are notified at index plus headerLayoutCount because adapter positions count the
   * headers. indexOf is looked up again on each pass, so the index still matches after an earlier
   * item in the loop was deleted.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  open fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
    if (adapter.data.isEmpty() || adapter.data[0] !is ListUserEntity) return
    val curItem = adapter.data.filter { (it as ListUserEntity).userId == event.userId }.ifEmpty {
      return@onUpdateUserStateEvent
    }
    for (item in curItem) {
      val index = adapter.data.indexOf(item)
      if (index > -1) {
        val userItem = adapter.data[index] as ListUserEntity
        if (event.isLiked != -1) {
          userItem.isLiked = event.isLiked
          adapter.notifyItemChanged(index + adapter.headerLayoutCount)
        }
        if (event.isBlocked == 1 && canBlockDelete()) {
          deleteItem(index)
          dataList.removeAt(index)
        }
        if (event.canWink != -1) {
          if (userItem.canWink != event.canWink) {
            userItem.canWink = event.canWink
            adapter.notifyItemChanged(index + adapter.headerLayoutCount)
          }
        }
      }
    }
  }

  /**
   * Removes from the adapter only; once the last item is gone the empty view is shown and gestures
   * are turned off.
   */
  fun deleteItem(position: Int) {
    adapter.removeAt(position)
    if (adapter.data.isEmpty()) {
      adapter.setEmptyView(emptyView)
      setCanRefreshOrLoadMore(false)
    }
  }

  protected open fun canBlockDelete() = true

  /**
   * True while either the refresh or the load-more indicator is active.
   */
  fun isRequesting() = srlContent.isLoading || srlContent.isRefreshing

  /**
   * Lets callers check that initView has run before they touch adapter.
   */
  fun isAdapterInitialized(): Boolean = ::adapter.isInitialized

  companion object {
    const val START_PAGE_NUM = 1
  }

  /**
   * Forwards every scroll to recyclerViewOnScrolled so subclasses can react without registering
   * their own listener.
   */
  private val onScrollListener =
    object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        recyclerViewOnScrolled()
      }
    }
}
