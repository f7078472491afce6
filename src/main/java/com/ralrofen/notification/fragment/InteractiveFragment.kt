/*
 * Shows a paged list of notifications from the server and sends each tap on a row to another
 * screen, chosen by the notification's numeric type and by which view was tapped. The base list
 * fragment pages requests through createRequest and fills the adapter built in createAdapter.
 * Every child click ends with setNotificationStatus, which redraws that row once the server
 * answers. Deletions go through a confirmation dialog, and block events from the event bus drop
 * every row of the blocked user. Both paths switch to the empty view and turn off refresh and
 * load-more once no rows remain.
 */
package com.ralrofen.notification.fragment

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.Notification
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.RouterKey
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.widget.ConversationSwipeMenuLayout
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.toast
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.notification.R
import com.ralrofen.notification.adapter.NotificationAdapter
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class InteractiveFragment : BaseListFragment<Notification>() {

    /**
     * The offset sent to the server is pageNum, which the base class keeps, so paging depends on
     * its value at the moment the request is built.
     */
    override fun createRequest(): Flowable<HttpResult<List<Notification>>> {
        return ApiService.api.getNotifications(offset = pageNum)
    }

    /**
     * NotificationAdapter calls this lambda with the position of the row whose delete action was
     * triggered, and the lambda opens a confirmation dialog. Cancel only tidies the row's swipe
     * menu. Confirm reads the notification id at that position first, and the row leaves the
     * adapter only inside deleteNotification's success callback, so a failed request keeps it on
     * screen.
     */
    override fun createAdapter(): BaseQuickAdapter<Notification, BaseViewHolder> =
        NotificationAdapter { position ->
            CustomAlertDialog(
                requireContext(),
                content = com.ralrofen.common.R.string.want_to_remove_it.string,
                cancel = com.ralrofen.common.R.string.label_cancel.string,
                confirm = com.ralrofen.common.R.string.label_YES.string,
                cancelCallback = {
                    val swipeLayout =
                        adapter.getViewByPosition(position, R.id.swipe_layout)
                    if (swipeLayout is ConversationSwipeMenuLayout && swipeLayout.isExpand) {
                        // The row view exists only while it is laid out; when it is null or not a
                        // ConversationSwipeMenuLayout, or the menu is already shut, nothing
                        // happens.
                        swipeLayout.smoothClose()
                    }
                },
                callback = {
                    val id = adapter.data[position].notificationId
                    deleteNotification(id) {
                        // The position is the one captured when the dialog opened, so the row at
                        // that index is removed.
                        adapter.removeAt(position)

                        // Removing the last row shows the empty view and stops refresh and
                        // load-more, matching the handling in onUpdateUserStateEvent.
                        if (adapter.data.isEmpty()) {
                            adapter.setEmptyView(emptyView)
                            setCanRefreshOrLoadMore(false)
                        }
                    }
                }
            ).show()

        }.apply {
            // With this false, the adapter's item animation plays each time a row is bound, not
            // only the first time.
            isAnimationFirstOnly = false
            // Only views registered here reach the child click listener below; a tap on any other
            // view in a row triggers neither the routing nor the status update.
            addChildClickViewIds(
                R.id.iv_avatar,
                R.id.tvAnonymousUsername,
                R.id.tvAnonymousContent,
                R.id.tv_username,
                R.id.tv_content,
                R.id.tv_time,
                R.id.btnAccess,
                R.id.btnDecline,
                R.id.btnRequestStatus,
                R.id.cs_notification_root,
                R.id.clProfileRequest
            )
            // Routing goes first by notification type, then for some types by the tapped view's
            // id. Every branch, including the empty ones, falls through to
            // setNotificationStatus(position) at the end.
            setOnItemChildClickListener { _, view, position ->
                when (this.data[position].type) {
                    // For type 22, the avatar opens the sender's profile, while any other
                    // registered view opens the jokes screen for the logged-in user rather than
                    // the sender.
                    22 -> {
                        if (view.id == R.id.iv_avatar) {
                            goProfile(
                                profileId = this.data[position].profId.toString(),
                                from = "/Notification/notification"
                            )
                        } else {
                            go(
                                "/tabAppCenter/user_friendly_jokes",
                                context = context, consumer = {
                                val user =
                                    UserManager.getInstance().user
                                val id = if (user?.userId != null) {
                                    // Falls back to 0 when no user is logged in or the user has no
                                    // userId.
                                    user.userId?.toInt()
                                } else {
                                    0
                                }
                                it.withInt(
                                    "key_profile_id", requireNotNull(id)
                                )
                                it.withString(
                                    "key_title_name", UserManager.getInstance().user?.username
                                )
                            })
                        }
                    }
                    // Type 32 ignores which view was tapped and passes a Pair of the notification
                    // id and the companion id, with an empty string standing in when companionId
                    // is null.
                    32 -> {
                        go(
                            "/message/topicDetailActivity", context = this.context, consumer = { bundle ->
                            bundle.withSerializable(
                                RouterKey.KEY_HEAD_INFO, Pair(
                                    this.data[position].notificationId, if (this.data[position].companionId != null) {
                                        this.data[position].companionId!!
                                    } else ""
                                )
                            )
                        })

                    }
                    // For types 25 and 26, the identity views and the profile request area open
                    // the sender's profile, and the two buttons answer the request.
                    // btnRequestStatus and the root view match none of these branches, so for them
                    // only the status update at the end runs.
                    25, 26 -> {
                        if (view.id == R.id.iv_avatar || view.id == R.id.tvAnonymousUsername || view.id == R.id.tv_username
                            || view.id == R.id.tvAnonymousContent || view.id == R.id.tv_content
                            || view.id == R.id.tv_time || view.id == R.id.clProfileRequest
                        ) {
                            goProfile(
                                profileId = this.data[position].profId.toString(),
                                from = "/Notification/notification"
                            )
                        } else if (view.id == R.id.btnAccess) {
                            AnalysisHelper.logEvent("anonymous_chat_apply_view_profile_accept")
                            // 1 is sent together with the accept analytics event and 2 with the
                            // reject one. The row is dropped only after the server succeeds.
                            anonymousAccessOrDecline(this.data[position].notificationId, 1) {
                                // setNotificationStatus at the end of the listener has already run
                                // with this same position before the response arrives, so it read
                                // the row while it was still in the list.
                                this.data.removeAt(position)
                                adapter.notifyItemRemoved(position)
                            }
                        } else if (view.id == R.id.btnDecline) {
                            AnalysisHelper.logEvent("anonymous_chat_apply_view_profile_reject")
                            anonymousAccessOrDecline(this.data[position].notificationId, 2) {
                                this.data.removeAt(position)
                                adapter.notifyItemRemoved(position)
                            }
                        }
                    }
                    else -> when (view.id) {
                        // For all other types, the avatar opens the profile unless isSupport() is
                        // true; any other registered view is routed by type below.
                        R.id.iv_avatar -> {
                            if (!this.data[position].isSupport()) {
                                goProfile(
                                    profileId = this.data[position].profId.toString(),
                                    from = "/Notification/notification"
                                )
                            }
                        }
                        else -> {
                            when (this.data[position].type) {
                                9 -> {
                                    go(
                                        "/user/profileComment"
                                    )
                                }
                                10, 11 -> {
                                    go(
                                        "/moment/momentDetail", consumer = {
                                        it.withString(
                                            "key_moment_id",
                                            this.data[position].timelineId
                                        )
                                    })
                                }
                                // The attachment is looked up first in the logged-in user's public
                                // photos and then in the private album; types 34 and 35 search
                                // only the pet album.
                                27, 36 -> {
                                    val mutableListOf = mutableListOf<PhotoEntity>()
                                    UserManager.getInstance().user?.photos?.let { mutableListOf.addAll(it) }
                                    UserManager.getInstance().user?.privateAlbum?.let { mutableListOf.addAll(it) }
                                    checkCommentLikePhoto(this.data[position].attachId, mutableListOf)
                                }
                                17, 18, 19, 20 -> {
                                    go(
                                        "/blog/blogDetail", consumer = {
                                        it.withString(
                                            "key_blog_id",
                                            this.data[position].blogId
                                        )
                                    })
                                }
                                // Goes to the same blog detail screen with the same key as types
                                // 17 to 20.
                                30, 31 -> {
                                    go(
                                        "/blog/blogDetail", consumer = {
                                        it.withString(
                                            "key_blog_id",
                                            this.data[position].blogId
                                        )
                                    })
                                }
                                // Unlike the other profile jumps, this one passes an empty from
                                // and deviceIndex 12.
                                33 -> {
                                    goProfile(
                                        profileId = this.data[position].profId.toString(),
                                        from = "",
                                        deviceIndex = 12
                                    )
                                }
                                34, 35 -> {
                                    val mutableListOf = mutableListOf<PhotoEntity>()
                                    UserManager.getInstance().user?.petAlbum?.let { mutableListOf.addAll(it) }
                                    checkCommentLikePhoto(this.data[position].attachId, mutableListOf)
                                }
                                // Builds the chat partner from the notification. When needHidden()
                                // is true, the avatar is blanked and hidden is set to 1; otherwise
                                // the real avatar is kept with hidden 0.
                                38 -> {
                                    go(
                                        "/message/messageChat", consumer = {
                                            val userItem = UserEntity(
                                                userId = this.data[position].profId.toString(),
                                                username = this.data[position].username,
                                                avatar = if (this.data[position].needHidden()) "" else this.data[position].avatar,
                                                hidden = if (this.data[position].needHidden()) 1 else 0
                                            )
                                            it.withString(
                                                "chat_user_item_data_key",
                                                JsonUtil.toJson(userItem)
                                            )
                                        })
                                }
                                // Opens the moment list of the logged-in user (id 0 when absent)
                                // with key_go_to_event set to true.
                                39, 37 -> {
                                    go(
                                        "/moment/userMoment",
                                        context = context, consumer = {
                                        var id = 0
                                        UserManager.getInstance().user?.let {
                                            it.userId?.let {
                                                id = it.toInt()
                                            }
                                        }
                                        it.withInt(
                                            "key_profile_id",
                                            id
                                        )

                                        it.withBoolean(
                                            "key_go_to_event",
                                            true
                                        )
                                    })
                                }
                                // Passes the logged-in user's userId string, which is null when no
                                // user is present.
                                40 -> {
                                    go(
                                        "/user/specificQuestions", consumer = {
                                            it.withString("profId", UserManager.getInstance().user?.userId)
                                            it.withBoolean("show_add_button", false)
                                        })
                                }
                                // The companion id is passed as a Serializable as-is, so it can be
                                // null.
                                45, 46 -> {
                                    go(
                                        "/moment/companionCommentList", consumer =
                                    {
                                        it.withSerializable(
                                            "KEY_COMPANION_ID",
                                            this.data[position].companionId
                                        )
                                        it.withBoolean(
                                            "KEY_FROM_NOTIFICATION",
                                            true
                                        )
                                    })
                                }
                                else -> {
                                }
                            }
                        }
                    }
                }
                // Runs after every routed tap, whatever the branch. It uses the default isDelete
                // of false, so the row is redrawn with notifyItemChanged once the server confirms.
                setNotificationStatus(position)
            }
        }

    /**
     * Left empty, so list setup comes entirely from the base class and initView.
     */
    override fun initListView() {
    }

    /**
     * Reads the notification id at the position when it is called. On success it notifies the same
     * index, either as removed or as changed depending on isDelete.
     */
    private fun setNotificationStatus(position: Int, isDelete: Boolean = false) {
        val params = HashMap<String, String>()
        // The form key carries the bracketed name params[notification_id]; the map is copied into
        // a new HashMap before it is sent.
        params["params[notification_id]"] = adapter.data[position].notificationId

        // Only a success callback is given here, so nothing in this method reacts to a failed
        // request.
        ApiService.api.setNotificationStatus(map = HashMap(params)).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(success = {
                if (isDelete) {
                    adapter.notifyItemRemoved(position)
                } else {
                    adapter.notifyItemChanged(position)
                }
            }))
    }

    /**
     * type is forwarded unchanged as the request's second argument. A loading indicator is shown
     * through withLoading and hidden in finally, whether the call succeeds or fails. On an error
     * the server message is toasted and onSuccess is skipped, so the row stays.
     */
    private fun anonymousAccessOrDecline(
        notificationId: String,
        type: Int,
        onSuccess: () -> Unit
    ) {
        ApiService.api.chatRoomAnonymousRequest(notificationId, type).compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(success = {
                onSuccess.invoke()
            }, error = {
                toast(it.msg)
            }, finally = {
                hideLoading()
            }))
    }

    /**
     * On success the caller's onSuccess removes the row; on an error only the server message is
     * toasted and the list is left untouched.
     */
    private fun deleteNotification(notificationId: String, onSuccess: () -> Unit) {
        ApiService.api.deleteNotification(notificationId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, success = {
                onSuccess.invoke()
            }, error = {
                toast(it.msg)
            }))
    }

    /**
     * Runs on the main thread because it changes adapter data and notifies the RecyclerView. It
     * does nothing when the list is empty or when the event is not a block.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        if (this.adapter.data.isEmpty()) return
        when {
            event.isBlocked == 1 -> {
                // profId is turned into a string to compare with event.userId. For example, userId
                // "123" removes every row whose profId is 123, however many there are.
                this.adapter.data.removeAll {
                    it.profId?.toString() == event.userId
                }
                // The whole list is refreshed because the removed rows may be scattered rather
                // than next to each other.
                this.adapter.notifyDataSetChanged()

                // Blocking the only sender left empties the list, so the same empty state as after
                // a delete is shown.
                if (adapter.data.isEmpty()) {
                    adapter.setEmptyView(emptyView)
                    setCanRefreshOrLoadMore(false)
                }

            }
            else -> {
            }
        }
    }

    /**
     * The base initView runs first so that emptyView is available. The code then sets its icon and
     * texts, shows the content line and hides the reload button.
     */
    override fun initView(root: View) {
        super.initView(root)
        emptyView.findViewById<ImageView>(com.ralrofen.common.R.id.ivIcon)
            .setImageResource(com.ralrofen.common.R.drawable.icon_notifications_big)
        emptyView.findViewById<TextView>(com.ralrofen.common.R.id.tvEmptyTitle).text =
            com.ralrofen.common.R.string.The_current_list_is_empty.string
        emptyView.findViewById<TextView>(com.ralrofen.common.R.id.tvEmptyContent).text =
            com.ralrofen.common.R.string.Haven_t_received_any_news_yet.string
        emptyView.findViewById<View>(com.ralrofen.common.R.id.tvEmptyContent).visible(true)
        emptyView.findViewById<View>(com.ralrofen.common.R.id.btReload).gone()
    }

    /**
     * An empty attachId and an id missing from photoList both show the same "no longer available"
     * dialog. A match opens the photo comment screen with the user's id, the attachment id, and
     * both the photo and the user serialized to JSON. If no user is logged in, nothing happens.
     */
    private fun checkCommentLikePhoto(attachId: String, photoList: List<PhotoEntity>) {
        if (attachId.isNotEmpty()) {
            val photoEntity = photoList.firstOrNull { it.attachId == attachId }
            if (photoEntity == null) {
                CustomAlertDialog(
                    requireContext(),
                    content = "This photo is no longer available.",
                    cancel = com.ralrofen.common.R.string.label_continue.string,
                    cancelColor = com.ralrofen.common.R.color.text_theme
                ).show()
            } else {
                // The user is read again at tap time, so the bundle always carries whoever is
                // logged in now, not the notification's sender.
                UserManager.getInstance().user?.let { user ->
                    go(
                        "/user/photoComment", consumer = {
                            it.withInt("key_profile_id", user.userId.toInt())
                            it.withString(
                                "key_attach_id",
                                attachId
                            )
                            it.withString(
                                "key_photo",
                                JsonUtil.toJson(photoEntity)
                            )
                            it.withString(
                                "user_entity",
                                JsonUtil.toJson(user)
                            )
                        })
                }
            }
        } else {
            CustomAlertDialog(
                requireContext(),
                content = "This photo is no longer available.",
                cancel = com.ralrofen.common.R.string.label_continue.string,
                cancelColor = com.ralrofen.common.R.color.text_theme
            ).show()
        }
    }

    /**
     * Jumps to the first row at once, without smooth scrolling.
     */
    fun goToTop() {
        rvList.scrollToPosition(0)
    }

    /**
     * After the fragment is destroyed, it asks for fresh badge counts; the callback is empty, so
     * the result is not used here.
     */
    override fun onDestroy() {
        super.onDestroy()
        BadgeManager.getInstance().requestNewBadges(callback = {})
    }
}
