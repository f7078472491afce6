package com.ralrofen.spark

import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.SparkEmptyDialog
import com.ralrofen.common.event.UploadPhotoStatusEvent
import com.ralrofen.common.manager.CardDataManger
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import fragment.CardFragment
import fragment.UploadPhotoFragment
import fragment.WaitingFragment
import model.SparkViewModel
import net.SparkApiService
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The spark page of the discover tab. It shows one of three pages and owns the [SparkViewModel]
 * the card page shares:
 * - no photo yet: [UploadPhotoFragment] (spark needs a photo);
 * - today's spark rounds used up: [WaitingFragment] (count-down to the next round);
 * - otherwise: [CardFragment], fed with cards from SparkApiService. When its stack runs out
 *   (state 0) the next cards are fetched; when none are left an empty view offers to search
 *   everywhere instead of near me, or to try again, under the match filter dialog
 *   ([SparkEmptyDialog]), whose confirm saves the changed filter and fetches again.
 * The choice is made again on every resume (e.g. back from adding a photo) and when a photo
 * uploaded from the upload card is in.
 */
@Route(path = "/spark/spark")
class SparkFragment : BaseFragment() {

    private val llEmpty: View by bind(R.id.ll_spark_empty)
    private val btEmptyChange: Button by bind(R.id.bt_spark_empty_change)
    private val btEmptyRetry: Button by bind(R.id.bt_spark_empty_retry)

    private val sparkViewModel: SparkViewModel by viewModels()

    /** Ids already put on the card stack, so a new page does not repeat one still being sent. */
    private val stackedIds = mutableSetOf<String>()
    private var loading = false

    override fun getLayoutResId(): Int = R.layout.fragment_spark

    override fun initView(root: View) {
        EventBusHelper.register(this)
        sparkViewModel.stateLiveData.observe(this) {
            if (it == SparkViewModel.STATE_EMPTY && current() is CardFragment) nextCards()
        }
        btEmptyRetry.click { loadCards() }
        btEmptyChange.click {
            // 0 = anywhere (see requestCards); the choice is kept for later visits.
            SharedPreferenceUtil.put("key_distance_spark_empty", 0L)
            loadCards()
        }
        choosePage()
    }

    override fun onResume() {
        super.onResume()
        choosePage()
    }

    /** The photo uploaded from the upload card is in: the cards now, without leaving the page. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadPhotoStatusEvent(event: UploadPhotoStatusEvent) {
        if (!event.isFailed && event.openFrom == "add_photo_from_spark_page") choosePage()
    }

    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    private fun current(): Fragment? = childFragmentManager.findFragmentById(R.id.fl_spark_content)

    private fun hasPhoto(): Boolean {
        val user = UserManager.getInstance().user ?: return false
        return user.photos.isNotEmpty() || user.avatar.isNotEmpty()
    }

    /** Today's spark allowance is used up (members have none set). */
    private fun roundsUsedUp(): Boolean {
        if (UserManager.getInstance().user?.isGold == true) return false
        val config = ServiceConfigManager.getInstance().configLiveDate.value ?: return false
        return config.maxSparkCnt > 0 && config.curSparkCnt >= config.maxSparkCnt
    }

    private fun choosePage() {
        if (!isAdded || view == null) return
        when {
            !hasPhoto() -> show(UploadPhotoFragment::class.java)
            roundsUsedUp() -> show(WaitingFragment::class.java)
            current() !is CardFragment -> {
                show(CardFragment::class.java)
                loadCards()
            }
        }
    }

    private fun show(page: Class<out Fragment>) {
        if (page.isInstance(current())) return
        llEmpty.gone()
        if (page == CardFragment::class.java) {
            // A new card page starts with an empty stack (no earlier page handed to it again).
            stackedIds.clear()
            sparkViewModel.pastNum = 0
            sparkViewModel.cardList.value = mutableListOf()
        }
        childFragmentManager.beginTransaction()
            .replace(R.id.fl_spark_content, page.newInstance())
            .commitNowAllowingStateLoss()
    }

    /** The stack ran out: the next round, unless today's rounds are used up. */
    private fun nextCards() {
        ServiceConfigManager.getInstance().requestConfig(this, {
            if (roundsUsedUp()) show(WaitingFragment::class.java) else loadCards()
        }, { loadCards() })
    }

    /**
     * Fetches cards (with the users who liked me first, for the "likes me" card) and hands the
     * new ones to the card page; none left shows the empty view.
     */
    private fun loadCards() {
        if (loading) return
        loading = true
        llEmpty.gone()
        ApiService.api.getLikeMeUsers(1)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = {
                CardDataManger.getInstance().likedMeList.clear()
                CardDataManger.getInstance().likedMeList.addAll(it)
            }, onFinish = { requestCards() }))
    }

    private fun requestCards() {
        // The distance chosen for spark (8 = near me, the default) picks the search map.
        val searchMap = if (SharedPreferenceUtil["key_distance_spark_empty", 8L] == 8L) {
            CardDataManger.getInstance().searchMap
        } else {
            CardDataManger.getInstance().anywhereSearchMap
        }
        val request = if (boolean(com.ralrofen.common.R.bool.search_use_new_api)) {
            SparkApiService.api.newSearch(searchMap)
        } else {
            SparkApiService.api.search(searchMap)
        }
        request.compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, onSuccess = { cards ->
                val fresh: MutableList<ListUserEntity> = cards.filter { stackedIds.add(it.userId) }.toMutableList()
                if (fresh.isEmpty()) {
                    if (current() is CardFragment) {
                        llEmpty.visible()
                        showFilterDialog()
                    }
                } else {
                    sparkViewModel.cardList.value = fresh
                    sparkViewModel.state = SparkViewModel.STATE_CARDS
                }
            }, onFailed = {
                if (current() is CardFragment) llEmpty.visible()
            }, onFinish = { loading = false }))
    }

    /** No card left: the match filter; its confirm sends the fields changed, then fetches again. */
    private fun showFilterDialog() {
        SparkEmptyDialog(requireContext()) { params ->
            ApiService.api.updateProfile(params)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this, onSuccess = {
                    UserManager.getInstance().user = it
                    loadCards()
                }))
        }.show()
    }
}
