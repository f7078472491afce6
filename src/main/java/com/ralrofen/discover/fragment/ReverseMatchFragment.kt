/*
 * Shows a paged two-column grid of users from the reverse-matches endpoint, with an optional
 * gender filter and sort order on top. The host screen opens the choices through showOptionPop and
 * showSortPop. A choice is stored in gender or sort, and refresh then clears the list and loads
 * the first page again. createRequest puts the page and any non-empty choice into the query map. A
 * sort marked needGold is refused for users who are not gold: the popup goes back to the current
 * sort and the upgrade screen opens.
 */
package com.ralrofen.discover.fragment

import android.view.Gravity
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.FilterSortTypeEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.FilterPopupWindow
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.discover.R
import com.ralrofen.discover.adapter.CertifiedListAdapter
import com.ralrofen.discover.net.DiscoverApiService
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import io.reactivex.Flowable

/**
 * Reverse matches: the users whose own match preferences (gender, age) the signed-in user fits,
 * narrowed by the gender chosen in the option popup and ordered by the sort popup.
 */
class ReverseMatchFragment : BaseListFragment<ListUserEntity>() {

    /**
     * The first entry, "everyone", has an empty value, so choosing it sends no gender filter. The
     * other entries come from the match-gender config, with each key turned into a string.
     */
    private val genderList: List<FilterSortTypeEntity> by lazy {
        listOf(FilterSortTypeEntity(string(R.string.title_reverse_everyone), "", isDefault = true)) +
            TypeConfig.getInstance().typeMatchGender.data.map { FilterSortTypeEntity(it.value, it.key.toString()) }
    }
    /**
     * Null until the user picks one; the popups then mark the first entry of their list as chosen.
     */
    private var gender: FilterSortTypeEntity? = null
    private var sort: FilterSortTypeEntity? = null

    override fun initListView() {
        // Together with clipToPadding = false on the next line, this padding lets the cards scroll
        // through the padded edges instead of being cut off there.
        rvList.setPadding(12.dp2Px(), 8.dp2Px(), 12.dp2Px(), 8.dp2Px())
        rvList.clipToPadding = false
        rvList.addGridItemDecoration(8.dp2Px(), 12.dp2Px())
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager = GridLayoutManager(requireContext(), 2)

    override fun createAdapter(): BaseQuickAdapter<ListUserEntity, BaseViewHolder> =
        CertifiedListAdapter(true, headerTipStr = "").apply {
            setOnItemClickListener { _, _, position ->
                val user = data.getOrNull(position) ?: return@setOnItemClickListener
                // The user's hide-profile flag goes along to the profile screen.
                goProfile(user, pageFrom = "Reverse_Matches", isHidden = user.isHideProfile, context = requireContext())
            }
        }

    override fun createRequest(): Flowable<HttpResult<List<ListUserEntity>>> {
        val map = mutableMapOf<String, Any>("page" to pageNum.toString())
        // Empty values are left out, not sent blank. For example, with pageNum 3, the everyone
        // gender and no sort, the map holds only page = "3".
        gender?.value?.takeIf { it.isNotEmpty() }?.let { map["find[gender]"] = it }
        sort?.value?.takeIf { it.isNotEmpty() }?.let { map["sort"] = it }
        return DiscoverApiService.api.getReverseMatches(map)
    }

    fun goToTop() = onScrollTop()

    /** The gender choices, anchored at [location] (the icon's place on screen). */
    fun showOptionPop(v: View, location: IntArray) {
        FilterPopupWindow(requireContext(), genderList, gender ?: genderList.first(), filterBlock = {
            gender = it
            refresh()
        }).showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1] + v.height)
    }

    /** The sort choices of the discover search; the ones needing gold lead non-members to upgrade. */
    fun showSortPop(v: View, location: IntArray) {
        val current = sort ?: BigSearchFragment.SORT_LIST.first()
        // Declared before it is assigned, so that the callback below can refer to this same popup
        // and reset its choice.
        var popup: FilterPopupWindow? = null
        popup = FilterPopupWindow(requireContext(), BigSearchFragment.SORT_LIST, current, filterBlock = { chosen ->
            if (chosen.needGold && UserManager.getInstance().user?.isGold != true) {
                // Moves the popup's mark back to the sort in use. sort stays unchanged and no
                // refresh runs.
                popup?.notifyChoosePosition(current)
                goUpgrade("PAYMENT_BANNER_INDEX_FILTER")
                return@FilterPopupWindow
            }
            sort = chosen
            refresh()
        }, showGoldTips = true)
        // The location is the tapped view's top-left corner on screen; adding the view's height
        // puts the popup just below it.
        popup.showAtLocation(v, Gravity.NO_GRAVITY, location[0], location[1] + v.height)
    }

    private fun refresh() {
        // A choice made before the adapter exists is only stored; createRequest uses it on the
        // first load.
        if (!isAdapterInitialized()) return
        rvList.scrollToPosition(0)
        adapter.setList(null)
        adapter.setEmptyView(loadingView)
        // Refreshing and loading more are switched off before the new first-page request is sent
        // with the current choices.
        setCanRefreshOrLoadMore(false)
        httpRequest(START_PAGE_NUM)
    }
}
