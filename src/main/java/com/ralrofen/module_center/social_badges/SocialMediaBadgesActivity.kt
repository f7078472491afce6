/*
 * Shows a list of social platform badge items loaded from the server and opens a detail screen
 * when one is tapped. initView registers for events, sets up the toolbar, starts the first load
 * and then builds the adapter. The adapter's click callback turns a platform index and its status,
 * URL and attachments into extras for the detail route. initData replaces the list with each
 * server result, and a SocialMediaCertificationEvent, delivered on the main thread, runs it again.
 * The registration made in initView is paired with the unregistration in onDestroy.
 */
package com.ralrofen.module_center.social_badges

import com.alibaba.android.arouter.facade.annotation.Route
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.event.SocialMediaCertificationEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registers this screen under an ARouter path, so other code opens it by that path rather than by
 * class.
 */
@Route(path = "/tabAppCenter/socialMediaBadges")
class SocialMediaBadgesActivity : BaseActivity() {

    /**
     * Assigned in initView only after the first initData call has started. The success callback of
     * that load reads this field, so it must run after the assignment or the access throws.
     */
    private lateinit var socialAdapter: SocialMediaBadgesAdapter
    private val rvList: RecyclerView by bind(R.id.rv_list)
    /**
     * Switched to loading at the start of every request and back to content on both success and
     * failure.
     */
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)


    /**
     * The layout must contain the rv_list and dataLoading ids that the bound fields look up.
     */
    override fun getLayoutId(): Int = R.layout.activity_social_media_badges

    /**
     * Event registration here is undone in onDestroy. initData is called before socialAdapter is
     * assigned, so only the request's callbacks may touch the adapter.
     */
    override fun initView() {
        EventBusHelper.register(this)
        // The back icon closes this activity.
        getToolbar().left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        getToolbar().center(string(com.ralrofen.common.R.string.get_social_media_badges_title))

        // Starts the request now. Its result reaches the adapter through the subscriber callbacks,
        // which depend on the assignment a few lines below.
        initData()

        // The callback receives a platform index from 0 to 5. Each handled index opens the same
        // detail route with ITEM_TYPE set to the index plus one, so 0 sends "1" and 5 sends "6".
        // Any other index, or a status of "0", opens nothing.
        socialAdapter = SocialMediaBadgesAdapter().apply {
            // Items with status "0" do not open the detail page
            setOnItemClick { platformId, status, url, attachments ->
                when (platformId) {
                    0 -> {
                        if (status != "0") {
                            go("/tabAppCenter/socialMediaBadgesDetail") {
                                withString("ITEM_NAME", string(com.ralrofen.common.R.string.social_media_badges_tiktok))
                                // The detail tip format gets the platform name twice, plus the
                                // lowercased name with ".com" appended. For a name resource
                                // reading "Example", the third argument would be "example.com".
                                // Indexes 1 to 4 follow the same pattern with their own name.
                                withString(
                                    "ITEM_TIP",
                                    string(
                                        com.ralrofen.common.R.string.social_media_badges_detail_tip,
                                        string(com.ralrofen.common.R.string.social_media_badges_tiktok),
                                        string(com.ralrofen.common.R.string.social_media_badges_tiktok),
                                        (string(com.ralrofen.common.R.string.social_media_badges_tiktok)).lowercase() + ".com"
                                    )
                                )
                                withString("ITEM_URL", url)
                                withString("ITEM_STATUS", status)
                                // ITEM_TYPE is a string, not a number, and each index has its own
                                // value, which is what the detail screen gets.
                                withString("ITEM_TYPE", "1")
                                // withParcelableArrayList takes an ArrayList, so the attachments
                                // are copied into a new one. Each element must be Parcelable to be
                                // stored in the extras.
                                withParcelableArrayList("ITEM_ATTACHMENTS", ArrayList(attachments))
                            }
                        }
                    }
                    1 -> {
                        if (status != "0") {
                            go("/tabAppCenter/socialMediaBadgesDetail") {
                                withString("ITEM_NAME", string(com.ralrofen.common.R.string.social_media_badges_facebook))
                                withString(
                                    "ITEM_TIP",
                                    string(
                                        com.ralrofen.common.R.string.social_media_badges_detail_tip,
                                        string(com.ralrofen.common.R.string.social_media_badges_facebook),
                                        string(com.ralrofen.common.R.string.social_media_badges_facebook),
                                        (string(com.ralrofen.common.R.string.social_media_badges_facebook)).lowercase() + ".com"
                                    )
                                )
                                withString("ITEM_URL", url)
                                withString("ITEM_STATUS", status)
                                withString("ITEM_TYPE", "2")
                                withParcelableArrayList("ITEM_ATTACHMENTS", ArrayList(attachments))
                            }
                        }
                    }
                    2 -> {
                        if (status != "0") {
                            go("/tabAppCenter/socialMediaBadgesDetail") {
                                withString("ITEM_NAME", string(com.ralrofen.common.R.string.social_media_badges_youtube))
                                withString(
                                    "ITEM_TIP",
                                    string(
                                        com.ralrofen.common.R.string.social_media_badges_detail_tip,
                                        string(com.ralrofen.common.R.string.social_media_badges_youtube),
                                        string(com.ralrofen.common.R.string.social_media_badges_youtube),
                                        (string(com.ralrofen.common.R.string.social_media_badges_youtube)).lowercase() + ".com"
                                    )
                                )
                                withString("ITEM_URL", url)
                                withString("ITEM_STATUS", status)
                                withString("ITEM_TYPE", "3")
                                withParcelableArrayList("ITEM_ATTACHMENTS", ArrayList(attachments))
                            }
                        }
                    }
                    3 -> {
                        if (status != "0") {
                            go("/tabAppCenter/socialMediaBadgesDetail") {
                                withString("ITEM_NAME", string(com.ralrofen.common.R.string.social_media_badges_twitter))
                                withString(
                                    "ITEM_TIP",
                                    string(
                                        com.ralrofen.common.R.string.social_media_badges_detail_tip,
                                        string(com.ralrofen.common.R.string.social_media_badges_twitter),
                                        string(com.ralrofen.common.R.string.social_media_badges_twitter),
                                        (string(com.ralrofen.common.R.string.social_media_badges_twitter)).lowercase() + ".com"
                                    )
                                )
                                withString("ITEM_URL", url)
                                withString("ITEM_STATUS", status)
                                withString("ITEM_TYPE", "4")
                                withParcelableArrayList("ITEM_ATTACHMENTS", ArrayList(attachments))
                            }
                        }
                    }
                    4 -> {
                        if (status != "0") {
                            go("/tabAppCenter/socialMediaBadgesDetail") {
                                withString("ITEM_NAME", string(com.ralrofen.common.R.string.social_media_badges_instagram))
                                withString(
                                    "ITEM_TIP",
                                    string(
                                        com.ralrofen.common.R.string.social_media_badges_detail_tip,
                                        string(com.ralrofen.common.R.string.social_media_badges_instagram),
                                        string(com.ralrofen.common.R.string.social_media_badges_instagram),
                                        (string(com.ralrofen.common.R.string.social_media_badges_instagram)).lowercase() + ".com"
                                    )
                                )
                                withString("ITEM_URL", url)
                                withString("ITEM_STATUS", status)
                                withString("ITEM_TYPE", "5")
                                withParcelableArrayList("ITEM_ATTACHMENTS", ArrayList(attachments))
                            }
                        }

                    }
                    // The last index uses its own tip string with no format arguments, so no
                    // ".com" name is built for it.
                    5 -> {
                        if (status != "0") {
                            go("/tabAppCenter/socialMediaBadgesDetail") {
                                withString("ITEM_NAME", string(com.ralrofen.common.R.string.social_media_badges_other))
                                // Unlike the other cases, the name resource is not passed into
                                // this tip.
                                withString("ITEM_TIP", string(com.ralrofen.common.R.string.social_media_badges_detail_tip_other_platform))
                                withString("ITEM_URL", url)
                                withString("ITEM_STATUS", status)
                                withString("ITEM_TYPE", "6")
                                withParcelableArrayList("ITEM_ATTACHMENTS", ArrayList(attachments))
                            }
                        }
                    }

                }
            }
        }

        // Vertical list. The adapter is attached only after its click callback has been set.
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = socialAdapter
    }

    private fun initData() {
        // Runs on first open and again on every SocialMediaCertificationEvent. Each run shows the
        // loading view and replaces the whole adapter list with the server result. A failure hides
        // the loading view and shows a toast, and the list is left as it was.
        dataLoading.showLoading()
        // Each call starts a new subscription that is not kept, so calls that overlap each deliver
        // a result, and whichever arrives last decides the list.
        ApiService.api.getSocialBadgesList()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(data = {
                dataLoading.showContentView()
                socialAdapter.setList(it)
            }, failure = {
                dataLoading.showContentView()
                ToastUtils.textToast(it.message)
            }))
    }


    /**
     * MAIN thread mode makes the reload, which touches views, run on the main thread whatever
     * thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SocialMediaCertificationEvent) {
        // Fetches the whole list again instead of changing one item, so the updated statuses come
        // from the server.
        initData()
    }


    override fun onDestroy() {
        // Unregistering before super means no further event reaches this activity once it is
        // destroyed. This matches the single register call in initView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
