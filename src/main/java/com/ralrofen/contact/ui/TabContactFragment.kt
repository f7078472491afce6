/*
 * Builds the contacts tab as a ViewPager2 of four child pages whose titles are drawn in a custom
 * indicator. Swiping is turned off, so pages change only through the indicator or navigation.
 * initView fills the page list first and then binds it, so the page list and the title array must
 * stay in the same order. Shared LiveData drives the tab: a navigation observer picks the page,
 * and a badge observer puts counts on three tabs. The sort button opens a popup; the choice is
 * saved in ContactSortManager and passed to the visible page.
 */
package com.ralrofen.contact.ui

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView

import androidx.core.os.bundleOf
import androidx.viewpager2.widget.ViewPager2

import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.dialog.ContactBoostDialog
import com.ralrofen.common.dialog.FilterPopupWindow
import com.ralrofen.common.extend.CustomMasonRecyclerIndicatorView
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.extend.updateText
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.BoostManager
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.contact.R
import com.ralrofen.contact.sort.ContactSortManager
import com.ralrofen.contact.sort.ContactsSortInterface
import com.ralrofen.contact.ui.like.ContactLikeMeFragment
import com.ralrofen.contact.ui.like.MatchesFragment
import com.ralrofen.contact.ui.like.MyLikesFragment
import com.ralrofen.contact.ui.viewedme.ContactViewedMeFragment
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.Flog
import com.ralrofen.user.dialog.BoostAvatarDialog

@Route(path = "/contact/contactTab")
class TabContactFragment : BaseFragment() {
    private val viewPager by bind<ViewPager2>(R.id.vp)
    private val ivTop by bind<CustomMasonRecyclerIndicatorView>(R.id.ivTop)
    private val ibBoost by bind<ImageButton>(R.id.ib_boost)
    private val ivSort by bind<ImageView>(R.id.iv_sort)

    /**
     * The order matches the pages built in initFragments: liked me, my likes, viewed me, matches.
     * The array is resolved on first access in initView.
     */
    private val titleList: Array<String> by lazy {
        arrayOf(R.string.contacts_liked_me.string(), R.string.my_likes_upper.string(), R.string.contacts_viewed_me.string(),R.string.matches_upper.string())
    }
    /**
     * A page's index in this list equals its ViewPager2 position and its title index;
     * initFragments refills the list.
     */
    private val fragments = ArrayList<BaseFragment>()

    override fun getLayoutResId() = R.layout.frg_tab_contacts

    override fun initView(root: View) {
        initFragments()
        val titles = titleList.toList()
        viewPager.bindTitle2Indicator(
            ivTop,
            titles,
            fragments,
            childFragmentManager,
            lifecycle,
            tabLayoutId = R.layout.contact_tab_layout_title_with_scroll_bar,
            selectedTextSize = 16,
            selectedFont = com.ralrofen.libs.R.font.mm_hind_bold,
            normalFont = com.ralrofen.libs.R.font.mm_hind_bold
        )
        // Swipes are ignored, so page changes come only from indicator taps or the setCurrentItem
        // calls below.
        viewPager.isUserInputEnabled = false
        // Reacts to sub-route changes only while the main route is this tab, so a sub-route set
        // while another main page is shown does not move the pager.
        PageManger.getInstance().subPage.observe(viewLifecycleOwner) {
            when (PageManger.getInstance().mainPage.value) {
                "/contact/contactTab" -> {
                    when (it) {
                        "/contact/likesMeTab" -> {
                            viewPager.setCurrentItem(0, false)
                        }
                        "/contact/viewedMeTab" -> {
                            viewPager.setCurrentItem(2, false)
                        }
                        "/contact/viewedMe/Notification" -> {
                            // The notification route uses the default smooth scroll to the
                            // viewed-me page, while the other routes jump without animation.
                            viewPager.setCurrentItem(2)
                        }
                        "/contact/myLikesTab" -> {
                            viewPager.setCurrentItem(1, false)
                        }
                    }
                }
            }
        }
        // Tab 1 (my likes) never receives a count here. Tabs 0, 2 and 3 get
        // liked-me-without-matches, new visits and new matches for any of the listed observe
        // types.
        BadgeManager.getInstance().badgeLiveData.observe(viewLifecycleOwner) {
            when (it.observeType) {
                "all", "likedme", "matched", "visitedme" -> {
                    // update contact num
                    showTipPoint(0, it.likedMeWithoutMatched)
                    showTipPoint(2, it.newVisitedMe)
                    showTipPoint(3, it.newMatched)
                }
            }
        }

        // The cast requires the current page to implement ContactsSortInterface. While that page
        // reports loading, the tap does nothing, so a sort cannot start over a running load.
        ivSort.click { iv ->
            val currentFragment = fragments[viewPager.currentItem] as ContactsSortInterface
            if (currentFragment.isLoading()) {
                return@click
            }
            // Fills the screen x and y of the sort icon. The popup is placed at that x and just
            // below the icon by adding its measured height; for example, y 120 plus height 48
            // gives 168.
            val leftRight = IntArray(2)
            iv.getLocationOnScreen(leftRight)
            val popupWindow = createSortPopupWindow()
            popupWindow.showAtLocation(iv, Gravity.NO_GRAVITY, leftRight[0], leftRight[1] + iv.measuredHeight)
            // Marks the saved choice in the list. Page 0 uses the liked-me setting, and every
            // other page shares the viewed setting.
            popupWindow.notifyChoosePosition(if (viewPager.currentItem == 0) {
                ContactSortManager.getInstance().contactLikeEntity
            } else {
                ContactSortManager.getInstance().contactViewEntity
            })
            // Dims the whole window to 0.9 alpha while the popup is open; the dismiss listener in
            // createSortPopupWindow restores it to 1.
            val wl: WindowManager.LayoutParams = requireActivity().window.attributes
            wl.alpha = 0.9f
            requireActivity().window.attributes = wl
        }
    }

    // Shows the unread count on the tab at the given position
    private fun showTipPoint(position: Int, count: Int) {
        // Counts above 10 pass 2dp instead of 3dp as the first offset argument, so 11 uses 2dp and
        // 10 uses 3dp.
        if (count > 10) {
            ivTop.updateText(position, count, 0, "", true, 2.dp, 2.dp, Gravity.END or Gravity.TOP)
        } else {
            ivTop.updateText(position, count, 0, "", true, 3.dp, 2.dp, Gravity.END or Gravity.TOP)
        }
    }

    /**
     * Toggles only the sort icon's visibility; its click handler stays attached.
     */
    fun setBarSortVisible(vis: Boolean) {
        ivSort.visible(vis)
    }

    private fun createSortPopupWindow(): FilterPopupWindow {
        // Picks the saved entity and the option list by the same rule: page 0 gets the liked-me
        // list and setting, and pages 1 to 3 get the viewed list and the shared setting.
        val contactFilterSortTypeEntity = if (viewPager.currentItem == 0) {
            ContactSortManager.getInstance().contactLikeEntity
        } else {
            ContactSortManager.getInstance().contactViewEntity
        }
        val popupWindow = FilterPopupWindow(requireContext(),
            ContactSortManager.getInstance().getContactSortList(viewPager.currentItem == 0),
            contactFilterSortTypeEntity,
            filterBlock = {
                if (it.needGold && UserManager.getInstance().user?.isGold == false) {
                    // A gold-only option picked by a user whose isGold is false opens the upgrade
                    // flow and leaves the saved setting and the page unchanged. A null user passes
                    // this check.
                    goUpgrade()
                    return@FilterPopupWindow
                }
                // save sort setting
                if (viewPager.currentItem == 0) {
                    // Saved before the page is told, so reopening the popup marks this choice. For
                    // example, picking on the matches page (position 3) also overwrites the
                    // setting used by the my-likes and viewed-me pages.
                    ContactSortManager.getInstance().contactLikeEntity = it
                } else {
                    ContactSortManager.getInstance().contactViewEntity = it
                }
                (fragments[viewPager.currentItem] as ContactsSortInterface).updateSort(it.value)
            }
        )
        // Undoes the 0.9 dimming set when the popup was shown, however the popup is closed.
        popupWindow.setOnDismissListener {
            val wl: WindowManager.LayoutParams = requireActivity().window.attributes
            wl.alpha = 1f
            requireActivity().window.attributes = wl
        }
        return popupWindow
    }

    private fun initBoostEntry() {
        BoostManager.getInstance().boostLiveData.observe(this) {
            ibBoost.visible(UserManager.getInstance().user?.isGold == true && (it?.boostsRemainCount ?: 0) > 0 && (it?.normalBoostsRemainTime ?: 0) <= 0 || UserManager.getInstance()
                .user?.isGold == false)
            val boostsRemainCount = it?.boostsRemainCount

            val normalBoostsRemainTime = it?.normalBoostsRemainTime
            val visible = ibBoost.visibility == View.VISIBLE
            Flog.d("boostsRemainCount：$boostsRemainCount, normalBoostsRemainTime：$normalBoostsRemainTime, ibBoost visible:${visible}")
        }
        ibBoost.click {
            ContactBoostDialog(requireContext(), {
                if (UserManager.getInstance().user?.isGold == true && (BoostManager.getInstance().boostLiveData.value?.boostsRemainCount ?: 0) > 0) {
                    val user = UserManager.getInstance().user!!
                    if (user.photos.isEmpty()) {
                        BoostAvatarDialog(requireContext(), {}, {
                            BoostManager.getInstance().startBoost(requireContext(), this)
                        }).show()
                    } else {
                        BoostManager.getInstance().startBoost(requireContext(), this)
                    }
                } else {
                    if (UserManager.getInstance().user?.isGold == false) {
                        goUpgrade("PAYMENT_BANNER_INDEX_BOOST", openFrom = "Contact_Boost")
                    }
                }
                AnalysisHelper.logEvent("My_My_Boost_Use_Touch", mapOf("from" to "CONTACT"))
                AnalysisHelper.logEvent("Contacts_Get_boost_Touch")
            }).show()
            AnalysisHelper.logEvent("Contacts_Get_boost_Page_View")
        }

    }

    /**
     * Builds the four pages in title order; only the liked-me page gets an OPEN_FROM argument.
     */
    private fun initFragments() {
        // Cleared first so a second initView call, such as after the view is recreated, does not
        // append a second set and misalign indexes with titles.
        fragments.clear()
        val contactLikeMeFragment = ContactLikeMeFragment()
        contactLikeMeFragment.arguments = bundleOf(
            "OPEN_FROM" to "OPEN_FROM_CONTACT",
        )
        fragments.add(contactLikeMeFragment)
        fragments.add(MyLikesFragment())
        fragments.add(ContactViewedMeFragment())
        fragments.add(MatchesFragment())
    }
}
