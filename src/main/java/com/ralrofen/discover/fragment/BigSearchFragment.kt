package com.ralrofen.discover.fragment

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.BrowseLocationType
import com.ralrofen.common.data.SearchFilterManager
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.FilterPopupWindow
import com.ralrofen.common.event.ClickDiscoverLocationPermissionEvent
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.UpdateSearchFilterEvent
import com.ralrofen.common.manager.CustomLocationManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.manager.showedToday
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.discover.R
import com.ralrofen.discover.adapter.SearchListAdapter
import com.ralrofen.discover.dialog.ViewedMeDialog
import com.ralrofen.discover.net.DiscoverApiService
import com.ralrofen.discover.provider.IFilterProvider
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The discover search grid: users matching the saved search filter ([SearchFilterManager]), two
 * a row, [PAGE_SIZE] a page. Non-members get an upgrade row at [SearchListAdapter.upgradeBannerStartIndex]
 * and then every [SearchListAdapter.upgradeBannerGap] users; a short first page ends with a
 * "widen your filter" row; a member whose plan ends within [RESTORE_DAYS] days without renewal
 * sees a renew row on top. While the filter searches around the current location and location
 * is not allowed, the location prompt ([LocationPermissionFragment]) covers the grid.
 */
open class BigSearchFragment : BaseListFragment<ListUserEntity>(), IFilterProvider {

    override fun getLayoutResId(): Int = R.layout.fragment_big_search

    override fun initListView() {
        rvList.setPadding(12.dp2Px(), 8.dp2Px(), 12.dp2Px(), 8.dp2Px())
        rvList.clipToPadding = false
        rvList.addGridItemDecoration(8.dp2Px(), 12.dp2Px())
        checkLocationPermission()
        checkViewedMe()
    }

    /**
     * Once a day a non-member whose profile was viewed sees who viewed it ([ViewedMeDialog]). The
     * answer may come while the page still slides in (not yet resumed), so being added is enough.
     */
    private fun checkViewedMe() {
        if (UserManager.getInstance().user?.isGold != false || showedToday(KEY_VIEWED_ME_REMIND)) return
        ApiService.api.getVisitedMeUsers(START_PAGE_NUM)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = { users ->
                if (users.isNotEmpty() && isAdded && !showedToday(KEY_VIEWED_ME_REMIND)) {
                    showedToday(KEY_VIEWED_ME_REMIND, true)
                    ViewedMeDialog(requireContext(), users).show()
                }
            }))
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager =
        GridLayoutManager(requireContext(), SPAN_COUNT).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    if (!isAdapterInitialized()) return 1
                    val index = position - adapter.headerLayoutCount
                    if (index < 0 || index >= adapter.data.size) return SPAN_COUNT
                    return if (isUserRow(adapter.data[index])) 1 else SPAN_COUNT
                }
            }
        }

    override fun createAdapter(): BaseQuickAdapter<ListUserEntity, BaseViewHolder> =
        SearchListAdapter(this, restorePayment = { goUpgrade("PAYMENT_BANNER_INDEX_RENEW") }).apply {
            setOnItemClickListener { _, _, position ->
                val user = data.getOrNull(position) ?: return@setOnItemClickListener
                if (!isUserRow(user)) return@setOnItemClickListener
                goProfile(user, pageFrom = "Discover", isHidden = user.isHideProfile, context = requireContext())
            }
        }

    override fun createRequest(): Flowable<HttpResult<List<ListUserEntity>>> =
        DiscoverApiService.api.searchBrowse(createSearchMap())

    /** The saved filter's fields plus the page; location fields only for the chosen location type. */
    private fun createSearchMap(): Map<String, Any> {
        val filter = SearchFilterManager.getInstance().searchFilterEntity.copy()
        when (filter.locationType) {
            BrowseLocationType.ANYWHERE -> filter.apply {
                countryId = ""; stateId = ""; cityId = ""; latitude = 0.0; longitude = 0.0
            }
            BrowseLocationType.CURRENT_LOCATION -> filter.apply { countryId = ""; stateId = ""; cityId = "" }
            BrowseLocationType.REGION -> filter.apply { latitude = 0.0; longitude = 0.0 }
        }
        return filter.getMap().apply {
            put("page", pageNum.toString())
            put("pageSize", PAGE_SIZE.toString())
            if (pageNum == START_PAGE_NUM) put("refresh", "1")
        }
    }

    override fun processDataBeforeAddInAdapter(it: List<ListUserEntity>): List<ListUserEntity> {
        val firstPage = pageNum == START_PAGE_NUM
        val result = mutableListOf<ListUserEntity>()
        val user = UserManager.getInstance().user
        if (firstPage && user != null && user.isGold && user.autoRenew == 0 && (user.remainingDay ?: Int.MAX_VALUE) <= RESTORE_DAYS) {
            result += ListUserEntity(userId = SearchListAdapter.upgradeRestorePayment)
        }
        // Users already shown before this page count towards the upgrade rows' positions.
        var shown = if (firstPage || !isAdapterInitialized()) 0 else adapter.data.count { row -> isUserRow(row) }
        val gold = user?.isGold ?: false
        it.forEach { row ->
            if (!gold && isUserRow(row) && shown >= SearchListAdapter.upgradeBannerStartIndex &&
                (shown - SearchListAdapter.upgradeBannerStartIndex) % SearchListAdapter.upgradeBannerGap == 0
            ) {
                result += ListUserEntity(userId = SearchListAdapter.upgradeUserIdFilter)
            }
            result += row
            if (isUserRow(row)) shown++
        }
        if (firstPage && it.isNotEmpty() && it.count { row -> isUserRow(row) } < LESS_DATA_COUNT) {
            result += ListUserEntity(userId = SearchListAdapter.LessDataUserId)
        }
        return result
    }

    override fun showFilter(v: View) {
        go("/discover/srarchFilter")
    }

    /** The sort choices of the search; the choice is kept in the saved filter. */
    override fun showSortBy(v: View) {
        val filter = SearchFilterManager.getInstance().searchFilterEntity
        val current = filter.filterSortEntity ?: SORT_LIST.first()
        var popup: FilterPopupWindow? = null
        popup = FilterPopupWindow(requireContext(), SORT_LIST, current, filterBlock = { chosen ->
            if (chosen.needGold && UserManager.getInstance().user?.isGold != true) {
                popup?.notifyChoosePosition(current)
                goUpgrade("PAYMENT_BANNER_INDEX_FILTER")
                return@FilterPopupWindow
            }
            SearchFilterManager.getInstance().searchFilterEntity =
                SearchFilterManager.getInstance().searchFilterEntity.copy(filterSortEntity = chosen)
            refresh()
        }, showGoldTips = true)
        popup.showAsDropDown(v)
    }

    /** Reloads the first page, showing the loading view while it comes. */
    fun refresh() {
        if (!isAdapterInitialized()) return
        rvList.scrollToPosition(0)
        adapter.setList(null)
        adapter.setEmptyView(loadingView)
        setCanRefreshOrLoadMore(false)
        httpRequest(START_PAGE_NUM)
    }

    private fun checkLocationPermission() {
        val activity = activity as? BaseActivity ?: return
        val tag = "location_permission"
        val existing = childFragmentManager.findFragmentByTag(tag)
        val needPrompt = SearchFilterManager.getInstance().searchFilterEntity.locationType == BrowseLocationType.CURRENT_LOCATION &&
                !CustomLocationManager(activity).canLocation() &&
                !showedToday(KEY_LOCATION_PERMISSION_REMIND)
        if (needPrompt && existing == null) {
            childFragmentManager.beginTransaction()
                .replace(R.id.fl_location_permission, LocationPermissionFragment(), tag)
                .commitAllowingStateLoss()
        } else if (!needPrompt && existing != null) {
            childFragmentManager.beginTransaction().remove(existing).commitAllowingStateLoss()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateSearchFilterEvent(event: UpdateSearchFilterEvent) {
        checkLocationPermission()
        refresh()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClickLocationPermissionEvent(event: ClickDiscoverLocationPermissionEvent) {
        checkLocationPermission()
        refresh()
    }

    /** Upgrade rows depend on membership, so a purchase reloads the list. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaySuccessEvent(event: PaySuccessEvent) {
        refresh()
    }

    companion object {
        const val SPAN_COUNT = 2
        const val PAGE_SIZE = 30
        /** A first page with fewer users ends with the "widen your filter" row. */
        const val LESS_DATA_COUNT = 10
        const val RESTORE_DAYS = 3
        /** The location prompt's once-a-day mark (LocationPermissionFragment sets it). */
        private const val KEY_VIEWED_ME_REMIND = "KEY_DISCOVER_VIEWED_ME_REMIND(user_id)"
        private const val KEY_LOCATION_PERMISSION_REMIND = "KEY_DISCOVER_LOCATION_PERMISSION_REMIND(user_id)"

        /** The search's sorts: key = label, value = the request's "sort"; the first is the default. */
        val SORT_LIST: List<FilterSortTypeEntity> by lazy {
            listOf(
                FilterSortTypeEntity(string(R.string.disc2_sort_recommended), "", isDefault = true),
                FilterSortTypeEntity(string(R.string.disc2_sort_last_active), "active", needGold = true),
                FilterSortTypeEntity(string(R.string.disc2_sort_newest), "newest", needGold = true),
            )
        }

        /** Rows for real users (ids like "1006"); placeholder rows use negative ids. */
        fun isUserRow(user: ListUserEntity): Boolean = !user.userId.startsWith("-")
    }
}
