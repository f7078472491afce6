/*
 * Drives the premium-members grid through BaseListFragment. createRequest builds the page
 * parameters from the premium filter. processDataBeforeAddInAdapter may add a full-width "less
 * data" placeholder for members. The span lookup gives real users one column and everything else
 * both. Filter and payment events call reload, which switches the adapter's membership mode and
 * fetches the first page again.
 */
package com.ralrofen.discover.fragment

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.PremiumMemberFilterManager
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.event.UpdatePremiumMemberFilterEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.discover.R
import com.ralrofen.discover.activity.PremiumMemberFilterActivity
import com.ralrofen.discover.adapter.PremiumListAdapter
import com.ralrofen.discover.adapter.SearchListAdapter
import com.ralrofen.discover.net.DiscoverApiService
import com.ralrofen.discover.provider.IFilterProvider
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The premium-members grid, filtered by [PremiumMemberFilterManager]'s gender and sort. Members open
 * a profile from it; others see the users blurred, and a tap leads to the upgrade page. A short
 * list ends with a row leading to the filter ([SearchListAdapter.LessDataUserId]).
 */
class PremiumMemberFragment : BaseListFragment<ListUserEntity>(), IFilterProvider {

    /**
     * Read from UserManager on each access, so click handlers, the placeholder rule and reload see
     * a membership change without rebuilding the fragment.
     */
    private val isGold: Boolean get() = UserManager.getInstance().user?.isGold ?: false

    override fun initListView() {
        // clipToPadding false lets cards scroll through the padding area instead of being cut off
        // at its edge.
        rvList.setPadding(12.dp2Px(), 8.dp2Px(), 12.dp2Px(), 8.dp2Px())
        rvList.clipToPadding = false
        rvList.addGridItemDecoration(8.dp2Px(), 12.dp2Px())
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager =
        GridLayoutManager(requireContext(), 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Before the adapter exists, every position gets a single span.
                    if (!isAdapterInitialized()) return 1
                    // Positions count header views, so the header offset is removed before
                    // indexing data. With one header, position 0 gives index -1, getOrNull returns
                    // null, and the header spans both columns. Position 1 gives data[0].
                    val index = position - adapter.headerLayoutCount
                    val user = adapter.data.getOrNull(index) ?: return 2
                    // Placeholder rows such as LessDataUserId have ids starting with "-" and so
                    // take the full width.
                    return if (BigSearchFragment.isUserRow(user)) 1 else 2
                }
            }
        }

    override fun createAdapter(): BaseQuickAdapter<ListUserEntity, BaseViewHolder> =
        PremiumListAdapter(isGold, string(R.string.disc2_premium_upgrade_tip)).apply {
            setOnItemClickListener { _, _, position ->
                val user = data.getOrNull(position) ?: return@setOnItemClickListener
                // The placeholder row is not a user, so a tap on it opens neither a profile nor
                // the upgrade page.
                if (user.userId == SearchListAdapter.LessDataUserId) return@setOnItemClickListener
                // Membership is checked at tap time, not when the row was bound.
                if (isGold) {
                    goProfile(user, pageFrom = "Discover_Premium", isHidden = user.isHideProfile, context = requireContext())
                } else {
                    goUpgrade("PAYMENT_BANNER_INDEX_MORE_FEATURE")
                }
            }
        }

    override fun createRequest(): Flowable<HttpResult<List<ListUserEntity>>> {
        val filter = PremiumMemberFilterManager.getInstance().getPremiumMemberFilterEntity()
        // The page is always sent. A gender of 0 and an empty sort value are left out, so on page
        // 1 with gender 1 and no sort the map is page=1, find[gender]=1.
        val map = mutableMapOf<String, Any>("page" to pageNum.toString())
        if (filter.gender != 0L) map["find[gender]"] = filter.gender.toString()
        if (filter.sortTypeEntity.value.isNotEmpty()) map["sort"] = filter.sortTypeEntity.value
        return DiscoverApiService.api.getPremiumMemberList(map)
    }

    override fun processDataBeforeAddInAdapter(it: List<ListUserEntity>): List<ListUserEntity> =
        if (pageNum == START_PAGE_NUM && isGold && it.isNotEmpty() && it.size < BigSearchFragment.LESS_DATA_COUNT) {
            it + ListUserEntity(userId = SearchListAdapter.LessDataUserId)
        } else it

    override fun showFilter(v: View) {
        startActivity(Intent(requireContext(), PremiumMemberFilterActivity::class.java))
    }

    /** Sorting is part of the filter screen. */
    override fun showSortBy(v: View) {
        showFilter(v)
    }

    /**
     * switchGold comes first so the rows fetched next bind in the current membership mode.
     * Clearing the list and then setting the loading view shows a spinner until httpRequest
     * answers.
     */
    private fun reload() {
        // Events may arrive before the adapter exists; reload then does nothing.
        if (!isAdapterInitialized()) return
        (adapter as PremiumListAdapter).switchGold(isGold)
        adapter.setList(null)
        adapter.setEmptyView(loadingView)
        httpRequest(START_PAGE_NUM)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdatePremiumMemberFilterEvent(event: UpdatePremiumMemberFilterEvent) {
        reload()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaySuccessEvent(event: PaySuccessEvent) {
        reload()
    }
}
