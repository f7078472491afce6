/*
 * Bottom dialog listing a companion's users in one or two tabs, each backed by a
 * CompanionUserListFragment. A non-host gets only an attendees tab, built at once. A host first
 * fetches the pending list and gets a pending tab only if that list has entries. titleList and
 * fragments are parallel lists indexed by tab position, and both must be filled before
 * initViewPager binds the pager and indicator. The dialog registers on the event bus in onCreate
 * and unregisters in dismiss, so it can close when the host is blocked and hide the pending tab
 * when that tab empties.
 */
package com.ralrofen.moment.ui.companion

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.ralrofen.common.data.entity.CompanionAttendEntity
import com.ralrofen.common.event.PendingEmptyEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.bindTitle2Indicator
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.moment.R
import com.shizhefei.view.indicator.RecyclerIndicatorView

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CompanionUserDialog(
    context: Context,
    val fragmentManager: FragmentManager,
    private val companionId : String,
    val lifecycle: Lifecycle,
    private val isHost : Boolean,
    val isExpired : Boolean,
    val hostId : String
) : Dialog(context, com.ralrofen.common.R.style.MoreDialog) {

    /**
     * Kept in step with fragments: index i of each describes the same tab.
     */
    private val titleList = mutableListOf<String>()
    private val fragments = mutableListOf<BaseFragment>()

    private val indicatorView: RecyclerIndicatorView by bind(R.id.indicatorView)
    private val viewPager: ViewPager2 by bind(R.id.vp)
    private val dataLoadingView : DataLoadingView by bind(R.id.load_view)
    private val ivClose : ImageView by bind(R.id.iv_close)


    /**
     * initFragments runs after setContentView because it immediately uses the loading view and
     * pager.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBusHelper.register(this)
        setContentView(R.layout.dialog_companion_user)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        initFragments()
        ivClose.click { dismiss() }
    }

    /**
     * Pins the window to the bottom at full width and 60% of screen height; a 2000px-tall screen
     * gives 1200px.
     */
    override fun onStart() {
        super.onStart()
        window?.run {
            setGravity(Gravity.BOTTOM)
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes.height = (ScreenUtil.getScreenHeight() * 0.6).toInt()
        }
    }


    /**
     * The adapter hands back the pre-built fragment instances from the list instead of creating
     * new ones per position.
     */
    private fun initViewPager() {
        /***初始化ViewPager*/
        viewPager.adapter = object : FragmentStateAdapter(fragmentManager, lifecycle) {
            override fun getItemCount(): Int {
                return fragments.size
            }
            override fun createFragment(position: Int): BaseFragment {
                return fragments[position]
            }
        }

        // titleList.toList() passes a snapshot copy. With a single tab, the scroll bar is white
        // instead of text_theme.
        viewPager.bindTitle2Indicator(
            indicator = indicatorView,
            titles = titleList.toList(),
            fragments = fragments,
            fragmentManager = fragmentManager,
            lifecycle = lifecycle,
            selectedColor = com.ralrofen.common.R.color.text_theme,
            normalColor = com.ralrofen.common.R.color.text_theme,
            tabLayoutId = com.ralrofen.common.R.layout.item_tab_title_fisrt_level_with_scrollbar,
            selectedTextSize = 15,
            normalTextSize = 15,
            selectedFont = com.ralrofen.libs.R.font.hind_semibold,
            normalFont = com.ralrofen.libs.R.font.hind_semibold,
            scrollBarColor = if (titleList.size == 1) com.ralrofen.common.R.color.white else com.ralrofen.common.R.color.text_theme
        )
        // A limit equal to the tab count (1 or 2) keeps every tab's page attached. Swiping is off,
        // so only the indicator or setCurrentItem can change the page.
        viewPager.offscreenPageLimit = titleList.size
        viewPager.isUserInputEnabled = false
    }

    /**
     * Clearing first means a repeated call rebuilds the tabs rather than appending duplicates.
     */
    private fun initFragments() {
        fragments.clear()
        titleList.clear()
        /*如果自己是房主 直接调用接口 拉取fragment*/
        if (isHost) { getPendingList() }
        else {
            addAttendeesTab()
            initViewPager()
        }
    }

    /**
     * The bundle carries status 0 and uses the same keys as the attendees tab, which carries
     * status 1.
     */
    private fun addPendingTab() {
        /*增加 pending查询*/
        titleList.add(string(com.ralrofen.common.R.string.label_awaiting_confirmation))
        fragments.add(CompanionUserListFragment().apply {
            arguments = Bundle().apply {
                putInt("USER_STATUS", 0)
                putString("COMPANION_ID", this@CompanionUserDialog.companionId)
                putBoolean("IS_EXPIRED", isExpired)
            }
        })
    }

    private fun addAttendeesTab() {
        titleList.add(string(com.ralrofen.common.R.string.label_attendees))
        fragments.add(CompanionUserListFragment().apply {
            arguments = Bundle().apply {
                putInt("USER_STATUS", 1)
                putString("COMPANION_ID", this@CompanionUserDialog.companionId)
                putBoolean("IS_EXPIRED", isExpired)
            }
        })
    }

    /**
     * The attendees tab is added first, so it is always index 0 and the pending tab, when present,
     * is index 1; onPendingListEmpty relies on this order. On an HTTP error, no tabs are added,
     * and the error view's retry simply calls this method again.
     */
    internal fun getPendingList() {
        dataLoadingView.showLoading()
        ApiService.api.getCompanionAttendList(companionId,0,1)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<List<CompanionAttendEntity>>(onNext = {
                dataLoadingView.showContentView()
                addAttendeesTab()
                if (it.isNotEmpty()) {
                    addPendingTab()
                }
                initViewPager()
            }, onHttpError = {
                dataLoadingView.showErrorView { getPendingList() }
            }, onComplete = {}))
    }


    /**
     * Delivered on the main thread; it closes the dialog only when the event marks a user blocked
     * (isBlocked 1) and that user is this companion's host.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateUserStateEvent) {
        if (event.isBlocked == 1 && hostId == event.userId) {
            dismiss()
        }
    }

    /**
     * Jumps to the attendees tab without animation. It hides the pending indicator item only when
     * two tabs exist, and the pending fragment stays in the pager.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPendingListEmpty(event: PendingEmptyEvent) {
        viewPager.setCurrentItem(0,false)
        if (titleList.size > 1) {
            indicatorView.getItemView(1)?.gone()
        }
    }

    /**
     * The close button and the blocking event both route through here, so unregistering happens on
     * each of those paths.
     */
    override fun dismiss() {
        EventBusHelper.unregister(this)
        super.dismiss()
    }

}
