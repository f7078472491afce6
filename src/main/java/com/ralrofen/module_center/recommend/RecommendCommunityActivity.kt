/*
 * Shows a paged, sortable list of posts in the "thingsRecommendToCommunity" category, lets the
 * signed-in user edit their own post, and lets them block or report other authors. initView wires
 * the views, builds the adapter and starts the first load. request is the single loading path,
 * used by pull-to-refresh, load-more, filter changes, the empty-view button, the error retry and a
 * saved post. These paths share typeEntity (the chosen filter), isFavorite (derived from its
 * type), currentPage and the adapter's data list. EventBus handlers are registered at the end of
 * initView and unregistered in onDestroy, and they patch that list in place.
 */
package com.ralrofen.module_center.recommend

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.EditProfileContentDialog
import com.ralrofen.common.event.MoreInfoStateEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.CustomUnderlineTextView
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.AppCenterFilterPopup
import com.ralrofen.module_center.R
import com.ralrofen.module_center.morestory.MoreInfoListAdapter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 推荐to社区列表
 */
@Route(path = "/tabAppCenter/recommend_community")
class RecommendCommunityActivity : BaseActivity() {

  private val ivBack by bind<ImageView>(R.id.iv_back)
  private val tvSort by bind<TextView>(R.id.tv_sort)
  private val tvSortTip by bind<TextView>(R.id.tv_sort_tips)
  private val tvAdd by bind<TextView>(R.id.tv_add)
  private val smartRefresh by bind<SmartRefreshLayout>(R.id.smartRefresh)
  private val recyclerView by bind<RecyclerView>(R.id.dataList)
  private val ivAddMenu by bind<ImageView>(R.id.iv_add_menu)
  private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
  private val fab by bind<ImageButton>(R.id.fab)
  private val appBarLayout by bind<AppBarLayout>(R.id.appbar_layout)
  // Kept so postContent can close the editor once the post is saved.
  private var editDialog: EditProfileContentDialog? = null
  private val sortArrow by bind<ImageView>(R.id.iv_sort_arrow)
  private val tvTitle by bind<TextView>(R.id.tv_title)

  private lateinit var baseRefreshHeader: BaseListRefreshHeader
  private lateinit var baseRefreshFooter: BaseListRefreshFooter

  /**
   * True only while typeEntity.type is "subscribe"; it must be recomputed every time typeEntity
   * changes, because it picks the empty-view text and decides whether the adapter's trailing
   * callback removes rows.
   */
  private var isFavorite: Boolean = false
  lateinit var adapter: MoreInfoListAdapter
  private lateinit var typeEntity: FilterSortTypeEntity

  /**
   * The page the next load-more asks for; a refresh always asks for page 1 whatever this holds.
   */
  @JvmField
  var currentPage = 1
  private var searchKeyword = ""

  override fun getLayoutId() = R.layout.activity_recommend_community_list

  override fun initView() {
    tvTitle.click {
      recyclerView.scrollToPosition(0)
      appBarLayout.setExpanded(true)
    }
    val shortName = string(com.ralrofen.common.R.string.app_short_name)
    tvTitle.text = string(com.ralrofen.common.R.string.label_recommend_community_s, shortName)

    // typeEntity must be set before setEmptyView and request run, since both read it.
    typeEntity = RecommendCommunityFilter().defaultFilter()
    isFavorite = typeEntity.type == "subscribe"
    setEmptyView()

    tvSort.text = typeEntity.key.toString()
    // Any of the three views opens the popup anchored at tvSortTip and turns the arrow to 180°;
    // the popup's dismiss callback turns it on to 360°.
    listOf(tvSort, tvSortTip, sortArrow).clicks {
      showFilter(tvSortTip)
      sortArrow.animate().rotation(180f)
    }

    listOf(tvAdd, ivAddMenu).clicks {
      jumpEditBusiness()
    }

    // The adapter gets block and report handlers plus a trailing callback that, in subscribe mode,
    // drops the given row and shows the empty view once the last row goes; in other modes that
    // callback does nothing.
    adapter = MoreInfoListAdapter(false, false, {
      block(it)
    }, {
      report(it)
    }, CATEGORY_NAME) {
      if (isFavorite) {
        adapter.remove(it)
        if (adapter.data.isEmpty()) {
          dataLoading.showEmptyView()
        }
      }
    }.apply {
      setOnItemClickListener { _, _, position ->
        go("/tabAppCenter/more_info_detail") {
          // The detail screen receives the whole entity serialized as JSON, not an id.
          withString("more_info_entity", JsonUtil.toJson(adapter.data[position]))
          withString("category_name", CATEGORY_NAME)
        }
      }
    }
    recyclerView.layoutManager = LinearLayoutManager(this@RecommendCommunityActivity)
    recyclerView.adapter = adapter

    baseRefreshHeader = BaseListRefreshHeader(this)
    baseRefreshFooter = BaseListRefreshFooter(this)
    // Installs the custom header and footer, ending any refresh in progress first.
    setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)
    smartRefresh.setOnRefreshListener {
      request(true)
    }
    smartRefresh.setOnLoadMoreListener {
      request()
    }
    ivBack.click {
      finish()
    }
    fab.click {
      recyclerView.scrollToPosition(0)
      fab.visible(false)
      appBarLayout.setExpanded(true, true)
    }
    autoVisAddButton()
    //加载
    request(true)
    // Registration comes after the adapter is built because both event handlers read adapter.data.
    EventBusHelper.register(this)
    AnalysisHelper.logEvent("recommendCommunity_appCenter_click_android")
  }

  /**
   * Is called again after every filter change so the title matches isFavorite. The "save now" link
   * is shown only in subscribe mode; it switches to the "Newest" entry, saves it, and reloads from
   * page 1 with the list cleared. filterData must contain a "Newest" key, or the !! throws.
   */
  private fun setEmptyView() {
    val emptyView = dataLoading.emptyView
    val tvTitle = emptyView.findViewById<TextView>(R.id.tvNoticeTitle)
    val tvSaveNow = emptyView.findViewById<CustomUnderlineTextView>(R.id.tv_save_now)
    tvTitle.text = string(if (isFavorite) com.ralrofen.common.R.string.subscribe_no_results_title else com.ralrofen.common.R.string.invite_no_results_title)
    tvSaveNow.visible(isFavorite)
    tvSaveNow.click {
      typeEntity = RecommendCommunityFilter().filterData().firstOrNull { it.key == "Newest" }!!
      tvSort.text = typeEntity.key
      isFavorite = (typeEntity.type == "subscribe")
      setEmptyView()
      RecommendCommunityFilter().saveFilter(typeEntity)
      request(true, true)
    }
  }

  private fun autoVisAddButton() {
    recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // A scroll offset of 0 means the list is at its top, so the scroll-to-top button is hidden
        // there and shown anywhere below.
        if (recyclerView.computeVerticalScrollOffset() <= 0){
          fab.visible(false)
        }else{
          fab.visible(true)
        }
      }
    })
  }

  private fun showFilter(view: View) {
    val list: List<FilterSortTypeEntity> = RecommendCommunityFilter().filterData()
    AppCenterFilterPopup(this, view, list, typeEntity, {
      // isChange is true only for a different key. Picking the same key again still reloads page
      // 1, but it keeps the old rows and the scroll position until the response replaces them.
      val isChange = it.key != typeEntity.key
      typeEntity = it
      tvSort.text = it.key
      isFavorite = (typeEntity.type == "subscribe")
      setEmptyView()
      RecommendCommunityFilter().saveFilter(it)
      request(true, isChange)
    }) {
      sortArrow.animate().rotation(360f)
    }.show()
  }

  private fun setRefreshHeaderAndFooter(refreshHeader: RefreshHeader, refreshFooter: RefreshFooter) {
    if (smartRefresh.isRefreshing) {
      smartRefresh.finishRefresh()
    }
    smartRefresh.setRefreshHeader(refreshHeader)
    smartRefresh.setRefreshFooter(refreshFooter)
  }

  /**
   * With isChange, the list is cleared and the page is reset before loading, so the loading view
   * appears and the result replaces everything. With isRefresh alone, page 1 replaces the list.
   * With neither, currentPage is fetched and appended.
   */
  internal fun request(isRefresh: Boolean = false, isChange: Boolean = false) {
    if (isChange) {
      adapter.data.clear()
      adapter.notifyDataSetChanged()
      currentPage = 1
    }

    // The full-screen loading view is shown only when nothing is on screen; a pull-to-refresh over
    // existing rows keeps them visible.
    if (adapter.data.isEmpty()) {
      dataLoading.showLoading()
    }
    // For myPost filters, "myPost" is removed from the value and the current user's id is sent, so
    // a value of "xmyPost" goes out as "x". Otherwise the user id is null. The page size is 20,
    // and an empty type is sent as null.
    ApiService.api
      .getMoreInfoList(
        CATEGORY_NAME,
        searchKeyword,
        if (typeEntity.myPost) typeEntity.value.replace("myPost", "") else typeEntity.value,
        20,
        if (isRefresh) 1 else currentPage,
        if (typeEntity.myPost) UserManager.getInstance().user?.userId else null,
        typeEntity.type.takeIf { it.isNotEmpty() }
      )
      .compose(RxUtil.ioMain())
      .subscribe(HttpResultSubscriber(this, {
        // Rows where either block flag equals 1 are dropped before display, so a page can show
        // fewer than 20 rows, or none.
        val filterList = it.filter {
          it.blocked != 1 && it.blockedMe != 1
        }

        if (isRefresh || isChange) {
          adapter.setList(filterList)
          if (isChange) {
            recyclerView.scrollToPosition(0)
          }
        } else {
          // Load-more appends straight into the adapter's list; the notify below redraws it.
          adapter.data.addAll(filterList)
        }
        adapter.notifyDataSetChanged()

        if (adapter.data.isNotEmpty()) {
          dataLoading.showContentView()
        } else {
          dataLoading.showEmptyView()
        }
        // The page counter advances whenever the server returned at least one item, even if none
        // survives the block filter. A
        // refresh or filter change has just loaded page 1, so the next load-more asks for page 2;
        // after that each load-more adds one (2, 3, 4…).
        if (it.isNotEmpty()) {
          if (isRefresh || isChange) {
            currentPage = 2
          } else {
            currentPage++
          }
        }
      }, {
        // On failure, the error view replaces the screen only when no rows are shown, and its
        // retry reloads from page 1. If rows are already shown, they stay.
        if (adapter.data.isEmpty()) {
          dataLoading.showErrorView {
            request(true, true)
          }
        }
      }, {
        // Both indicators are stopped, since this request may have started from either a pull or a
        // load-more.
        smartRefresh.finishRefresh()
        smartRefresh.finishLoadMore()
      }))
  }

  /**
   * The dialog's first callback passes its value on to blockUser. A true result posts
   * UpdateUserStateEvent, which this activity's own handler also receives, removing the user's
   * rows here. The cached user info is removed on any successful response, whatever the result.
   */
  private fun block(item: MoreInfoStoryEntity) {
    BlockUserDialog(this,
      {
        ApiService.api
          .blockUser(item.userId, it)
          .compose(RxUtil.ioMain())
          .compose(withLoading())
          .subscribe(HttpResultSubscriber(this, {
            if (it.result) {
              EventBusHelper.post(UpdateUserStateEvent(item.userId, isBlocked = 1))
            }
            UserManager.getInstance().removeUserInfo(item.userId)
          }, {
            ToastUtils.textToast(it.message)
          }))
      }) {
        // The dialog's second action reports the author instead of blocking.
        report(item)
      }
      .show()
  }

  private fun report(item: MoreInfoStoryEntity) {
    go("/setting/report_feedback", this) {
      withString("user_id", item.userId)
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
    if (adapter.data.isEmpty()) return
    if (event.isBlocked == 1) {
      // Every row by the blocked user is removed, not just the one tapped. If none remain, the
      // empty view is shown and any pending refresh or load-more is ended.
      adapter.data.removeAll { it.userId == event.userId }
      adapter.notifyDataSetChanged()
      if (adapter.data.isEmpty()) {
        dataLoading.showEmptyView()
        smartRefresh.finishRefresh()
        smartRefresh.finishLoadMore()
      }
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onUpdateMoreInfoEvent(event: MoreInfoStateEvent) {
    if (adapter.data.isEmpty()) return
    // Only events for this category apply. Rows are matched by userId, so every row from that
    // author gets the event's vote, comment and subscription values copied onto it.
    if (event.categoryName == CATEGORY_NAME) {
      for (item in adapter.data) {
        if (item.userId == event.moreInfoStoryEntity.userId) {
          item.isVoted = event.moreInfoStoryEntity.isVoted
          item.voteCnt = event.moreInfoStoryEntity.voteCnt
          item.comments = event.moreInfoStoryEntity.comments
          item.totalCommentNum = event.moreInfoStoryEntity.totalCommentNum
          item.isSubscribed = event.moreInfoStoryEntity.isSubscribed
        }
      }
      adapter.notifyDataSetChanged()
    }
  }

  private fun jumpEditBusiness() {
    AnalysisHelper.logEvent("recommendCommunity_appCenter_addOrEdit_click_android")
    val shortName = string(com.ralrofen.common.R.string.app_short_name)
    // Requires a signed-in user; the !! throws otherwise.
    val userEntity = UserManager.getInstance().user!!

    // Opens the editor prefilled with the user's current post. Both callbacks save only when the
    // text differs from the cached content, so an unchanged text sends no request.
    editDialog = EditProfileContentDialog(
      this,
      string(com.ralrofen.common.R.string.label_recommend_community_s, shortName),
      2000,
      50,
      userEntity.thingsRecommendToCommunity.content,
      string(com.ralrofen.common.R.string.label_recommend_community_hint),
      0,
      1,
      {
        if (it != userEntity.thingsRecommendToCommunity.content) {
          postContent(it)
        }
      },
      {
        if (it != userEntity.thingsRecommendToCommunity.content) {
          postContent(it)
        }

      }, false, true, false, null, false, false
    ).apply { show() }

  }

  /**
   * The post is sent as form fields keyed by category and "moreInfoData[content]". On success, the
   * cached user content is updated and the editor is closed. The list is reloaded from page 1,
   * clearing it, only if the current user's own row is among the loaded rows.
   */
  internal fun postContent(content: String) {
    val userEntity = UserManager.getInstance().user!!

    val paramMap = mutableMapOf<String, String>()
    paramMap["categoryName"] = CATEGORY_NAME
    paramMap["moreInfoData[content]"] = content
    ApiService.api
      .updateMoreInfo(paramMap)
      .compose(RxUtil.ioMain())
      .compose(withLoading())
      .subscribe(HttpResultSubscriber(this, {
        userEntity.thingsRecommendToCommunity.content = content
        editDialog?.dismiss()
        val currentUserId = UserManager.getInstance().user?.userId
        val moreInfoEntity = adapter.data.firstOrNull {
          it.userId == currentUserId
        }
        moreInfoEntity?.let {
          request(true, isChange = true)
        }
      }, {
        ToastUtils.textToast(it.message)
      }))
  }

  override fun onDestroy() {
    // Unregistering before super stops events from reaching this activity after it is torn down.
    EventBusHelper.unregister(this)
    super.onDestroy()
  }

companion object{
  /**
   * Sent with every list and update request, passed to the adapter and detail screen, and used to
   * filter MoreInfoStateEvent.
   */
  const val CATEGORY_NAME = "thingsRecommendToCommunity"
}

}
