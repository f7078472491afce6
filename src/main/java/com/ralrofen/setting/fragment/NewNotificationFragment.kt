/*
 * Shows one on/off switch per notification category, reads the user's choices from the server and
 * sends each change back. initView reads the system notification permission into systemServiceOn,
 * attaches the switch listeners, then loads the config. When the config arrives, changeState ticks
 * a switch only if its server flag is 1 and systemServiceOn is true, and the config is cached in
 * NotificationManager. A toggle is rolled back if the permission is missing, may need a
 * confirmation before switching off, and is then sent to the server. On success the cached config
 * is updated, and on failure the switch is set back.
 */
package com.ralrofen.setting.fragment

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.View
import android.widget.ScrollView
import android.widget.TextView

import com.ralrofen.common.data.entity.NotificationConfigEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.NotificationManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.RightCheckItem
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean__2
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.setting.R

/**
 * Registered with ARouter under this path so other modules can open the screen by path instead of
 * by class.
 */
@Route(path = "/setting/setting_new_notification")
class NewNotificationFragment : BaseSettingFragment() {
    /**
     * Each switch row is tied to a server key in initListener and a config field in changeState,
     * and the two need not share a name: rcPrivatePhotoRequest sends "request_photo" but reads
     * new_private_photo_request.
     */
    private val rcMessage: RightCheckItem by bind(R.id.rcMessage)

    private val rcMatches: RightCheckItem by bind(R.id.rcMatches)

    private val rcWinks: RightCheckItem by bind(R.id.rcWinks)

    private val rcMomentLike: RightCheckItem by bind(R.id.rcMomentLike)

    private val rcBlogLike: RightCheckItem by bind(R.id.rcBlogLike)

    private val rcMomentComment: RightCheckItem by bind(R.id.rcMomentComment)

    private val rcBlogComment: RightCheckItem by bind(R.id.rcBlogComment)

    private val rcPhotoRequest: RightCheckItem by bind(R.id.rcPhotoRequest)

    private val rcPrivatePhotoRequest: RightCheckItem by bind(R.id.rcPrivatePhotoRequest)

    private val rcSharePrivatePhoto: RightCheckItem by bind(R.id.rcSharePrivatePhoto)

    private val rcVisitor: RightCheckItem by bind(R.id.rcVisitor)

    private val rcProfileLike: RightCheckItem by bind(R.id.rcProfileLike)

    private val rcProfileComment: RightCheckItem by bind(R.id.rcProfileComment)

    private val rcTeamChannel: RightCheckItem by bind(R.id.rcTeamChannel)

    private val rcDriftBottle: RightCheckItem by bind(R.id.rcDriftBottle)

    private val loadingView: DataLoadingView by bind(R.id.loadingView)

    /**
     * These tips and the blog and drift bottle rows are shown only when the matching boolean
     * resource is true.
     */
    private val tvBlogLikeTip: TextView by bind(R.id.tvBlogLikeTip)

    private val tvBlogCommentTip: TextView by bind(R.id.tvBlogCommentTip)

    private val tvDriftBottleTip: TextView by bind(R.id.tvDriftBottleTip)

    private val svRoot: ScrollView by bind(R.id.sv_root)

    /**
     * Set by checkPermission and by the requestPermission callback. While it is false, changeState
     * renders every switch off and any toggle is reverted.
     */
    private var systemServiceOn: Boolean = false

    override fun getTitle() = string(com.ralrofen.common.R.string.setting_title_notifications)
    override val layoutResId = R.layout.fragment_new_notification

    /**
     * Listeners are attached before the fetch, so the switches already react when changeState sets
     * them from the response.
     */
    override fun initView(root: View) {
        checkPermission()
        initListener()
        getNotificationSetting()

        tvBlogLikeTip.visible(boolean__2(com.ralrofen.common.R.bool.app_has_blog))
        tvBlogCommentTip.visible(boolean__2(com.ralrofen.common.R.bool.app_has_blog))
        tvDriftBottleTip.visible(boolean__2(com.ralrofen.common.R.bool.has_bottle_draft))

        rcBlogLike.visible(boolean__2(com.ralrofen.common.R.bool.app_has_blog))
        rcBlogComment.visible(boolean__2(com.ralrofen.common.R.bool.app_has_blog))
        rcDriftBottle.visible(boolean__2(com.ralrofen.common.R.bool.has_bottle_draft))
    }

    /**
     * Shows the loading state, loads the config off the main thread and handles the result on the
     * main thread.
     */
    private fun getNotificationSetting() {
        loadingView.showLoading()
        ApiService.api.getNotificationStatus().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, { notificationConfigEntity ->
                loadingView.showContentView()
                // Renders the switches before caching, so changeState works from the response
                // itself and not from the cache.
                changeState(notificationConfigEntity)
                // This cached copy is what updateStateSuccess patches and what requestPermission
                // re-renders from.
                NotificationManager.setNotificationConfig(notificationConfigEntity)

            }, {
                loadingView.showErrorView()
                // On error the retry tap calls this method again, which brings back the loading
                // view and starts a new request.
                loadingView.setErrorClickListener { getNotificationSetting() }
            }, { }))
    }

    /**
     * Each switch is ticked when its flag is exactly 1 and the permission is on. For example,
     * new_match = 1 with systemServiceOn false leaves rcMatches unticked, and new_match = 0 leaves
     * it unticked either way.
     */
    private fun changeState(notificationConfigEntity: NotificationConfigEntity) {
        rcMessage.setChecked(notificationConfigEntity.new_message == 1 && systemServiceOn)
        rcMatches.setChecked(notificationConfigEntity.new_match == 1 && systemServiceOn)
        rcWinks.setChecked(notificationConfigEntity.new_wink == 1 && systemServiceOn)
        rcMomentLike.setChecked(notificationConfigEntity.new_moment_like == 1 && systemServiceOn)

        // Blog rows are hidden when app_has_blog is false, so their state is left alone.
        if (boolean__2(com.ralrofen.common.R.bool.app_has_blog)) {
            rcBlogLike.setChecked(notificationConfigEntity.new_blog_like == 1 && systemServiceOn)
        }

        rcMomentComment.setChecked(notificationConfigEntity.new_moment_comment == 1 && systemServiceOn)

        if (boolean__2(com.ralrofen.common.R.bool.app_has_blog)) {
            rcBlogComment.setChecked(notificationConfigEntity.new_blog_comment == 1 && systemServiceOn)
        }

        rcPhotoRequest.setChecked(notificationConfigEntity.new_photo_request == 1 && systemServiceOn)
        rcPrivatePhotoRequest.setChecked(notificationConfigEntity.new_private_photo_request == 1 && systemServiceOn)
        rcVisitor.setChecked(notificationConfigEntity.new_view == 1 && systemServiceOn)
        rcProfileLike.setChecked(notificationConfigEntity.new_profile_like == 1 && systemServiceOn)
        rcProfileComment.setChecked(notificationConfigEntity.new_profile_comment == 1 && systemServiceOn)
        rcSharePrivatePhoto.setChecked(notificationConfigEntity.new_share_private_photo_to_me == 1 && systemServiceOn)
        rcTeamChannel.setChecked(notificationConfigEntity.new_team_channel_message == 1 && systemServiceOn)

        if (boolean__2(com.ralrofen.common.R.bool.has_bottle_draft)) {
            rcDriftBottle.setChecked(notificationConfigEntity.drift == 1 && systemServiceOn)
        }
    }

    /**
     * The string passed with each switch is the type sent to setNewNotification and matched again
     * in updateStateFailed and updateStateSuccess, so the three lists must use the same keys.
     */
    private fun initListener() {
        addItemListener(rcMessage, "message")
        addItemListener(rcMatches, "match")
        addItemListener(rcWinks, "wink")
        addItemListener(rcMomentLike, "moment_like")
        addItemListener(rcBlogLike, "blog_like")
        addItemListener(rcMomentComment, "moment_comment")
        addItemListener(rcBlogComment, "blog_comment")
        addItemListener(rcPhotoRequest, "new_photo_request")
        addItemListener(rcPrivatePhotoRequest, "request_photo")
        addItemListener(rcSharePrivatePhoto, "share_photo")
        addItemListener(rcVisitor, "view")
        addItemListener(rcProfileLike, "profile_like")
        addItemListener(rcProfileComment, "profile_comment")
        // Switching this one off is sent at once, with no confirmation dialog.
        addItemListener(rcTeamChannel, "team_channel_message", false)

        // Without the drift bottle feature its row gets no listener at all.
        if (boolean__2(com.ralrofen.common.R.bool.has_bottle_draft)) {
            addItemListener(rcDriftBottle, "drift")
        }
    }

    /**
     * A tap on the row is forwarded to the switch, so a tap anywhere on the row raises the same
     * check event.
     */
    private fun addItemListener(
        rightCheckItem: RightCheckItem,
        type: String,
        needShowDialog: Boolean = true
    ) {
        rightCheckItem.click {
            // A tap toggles the switch as a tap on it would. The check listener below decides
            // whether that state is sent or rolled back.
            rightCheckItem.getCheckView().performClick()
        }

        rightCheckItem.addCheckListener {
            // Without the system notification permission nothing can be switched on
            if (systemServiceOn.not()) {
                // Without the permission the switch is forced back off, nothing is sent, and the
                // system permission request is started instead.
                rightCheckItem.setChecked(false)
                requestPermission()
                return@addCheckListener
            }

            if (rightCheckItem.isChecked().not()) {
                // Switching off either asks first or sends at once. Cancelling the dialog ticks
                // the switch again, so the server and the switch still agree.
                if (needShowDialog) {
                    showConfirmDialog({
                        updateState(type, false)
                    }, {
                        rightCheckItem.setChecked(true)
                    })
                } else {
                    updateState(type, false)
                }

                return@addCheckListener
            }

            // Switching on needs no confirmation and is sent as 1.
            updateState(type, true)
        }
    }

    /**
     * The left button cancels and the right button confirms, and each only runs the callback it is
     * given.
     */
    private fun showConfirmDialog(onConfirmBtnClick: () -> Unit, onCancelBtnClick: () -> Unit,) {
        CustomAlertDialog(
            requireContext(),
            content = string(R.string.label_close_notification_tip),
            leftText = getString(com.ralrofen.common.R.string.label_cancel),
            rightBtnColor = com.ralrofen.common.R.color.text_theme,
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            leftBtnColor = com.ralrofen.common.R.color.color_888888,
            leftAction = {
                onCancelBtnClick()
            },
            rightAction = {
                onConfirmBtnClick()
            }
        ).show()
    }

    /**
     * Sends 1 or 0 for the type. If the request fails, the error message is shown as a toast and
     * the switch is set to !checked. For example, a failed switch-off (checked false) ticks the
     * switch again.
     */
    fun updateState(type: String, checked: Boolean) {
        ApiService.api.setNewNotification(type, if (checked) 1 else 0).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(null, { updateStateSuccess(type, checked) }, {
                ToastUtils.textToast(it.message)
                updateStateFailed(type, !checked)
            }))
    }

    /**
     * Finds the switch for a type key and sets its state. A key that is not listed, or a blog or
     * drift key whose feature is off, resolves to null, and nothing changes.
     */
    private fun updateStateFailed(type: String, isChecked: Boolean) {
        when (type) {
            "message" -> rcMessage
            "match" -> rcMatches
            "wink" -> rcWinks
            "moment_like" -> rcMomentLike
            "blog_like" -> {
                if (boolean__2(com.ralrofen.common.R.bool.app_has_blog)) {
                    rcBlogLike
                } else {
                    null
                }
            }
            "moment_comment" -> rcMomentComment
            "blog_comment" -> {
                if (boolean__2(com.ralrofen.common.R.bool.app_has_blog)) {
                    rcBlogComment
                } else {
                    null
                }
            }
            "new_photo_request" -> rcPhotoRequest
            "request_photo" -> rcPrivatePhotoRequest
            "share_photo" -> rcSharePrivatePhoto
            "view" -> rcVisitor
            "profile_like" -> rcProfileLike
            "profile_comment" -> rcProfileComment
            "team_channel_message" -> rcTeamChannel
            "drift" -> {
                if (boolean__2(com.ralrofen.common.R.bool.has_bottle_draft)) {
                    rcDriftBottle
                } else {
                    null
                }
            }
            else -> null
        }?.setChecked(isChecked)
    }

    /**
     * Keeps the cached config the same as the server after a change. If nothing is cached yet, the
     * safe calls make every branch do nothing. A type with no branch is ignored.
     */
    private fun updateStateSuccess(type: String, isChecked: Boolean) {
        when (type) {
            "connection" -> NotificationManager.getNotificationConfig()?.connection =
                if (isChecked) 1 else 0
            "activity" -> NotificationManager.getNotificationConfig()?.activity =
                if (isChecked) 1 else 0
            "message" -> NotificationManager.getNotificationConfig()?.new_message =
                if (isChecked) 1 else 0
            "match" -> NotificationManager.getNotificationConfig()?.new_match = if (isChecked) 1 else 0
            "wink" -> NotificationManager.getNotificationConfig()?.new_wink = if (isChecked) 1 else 0
            "moment_like" -> NotificationManager.getNotificationConfig()?.new_moment_like = if (isChecked) 1 else 0
            "blog_like" -> NotificationManager.getNotificationConfig()?.new_blog_like = if (isChecked) 1 else 0
            "moment_comment" -> NotificationManager.getNotificationConfig()?.new_moment_comment = if (isChecked) 1 else 0
            "blog_comment" -> NotificationManager.getNotificationConfig()?.new_blog_comment = if (isChecked) 1 else 0
            "new_photo_request" -> NotificationManager.getNotificationConfig()?.new_photo_request = if (isChecked) 1 else 0
            "request_photo" -> NotificationManager.getNotificationConfig()?.new_private_photo_request = if (isChecked) 1 else 0
            "share_photo" -> NotificationManager.getNotificationConfig()?.new_share_private_photo_to_me = if (isChecked) 1 else 0
            "view" -> NotificationManager.getNotificationConfig()?.new_view = if (isChecked) 1 else 0
            "profile_like" -> NotificationManager.getNotificationConfig()?.new_profile_like = if (isChecked) 1 else 0
            "profile_comment" -> NotificationManager.getNotificationConfig()?.new_profile_comment = if (isChecked) 1 else 0
            "team_channel_message" -> NotificationManager.getNotificationConfig()?.new_team_channel_message = if (isChecked) 1 else 0
            "drift" -> NotificationManager.getNotificationConfig()?.drift = if (isChecked) 1 else 0
        }
    }

    /**
     * Only sets systemServiceOn. The switches are rendered when the config arrives, not here.
     */
    private fun checkPermission() {
        PermissionHelper.isGranted(requireContext(), arrayOf("android.permission.NOTIFICATION_SERVICE")) {
            systemServiceOn = it
        }
    }

    /**
     * The callback stores the new permission state and re-renders every switch from the cached
     * config. Rows switched off while the permission was missing stay as the server has them, not
     * as the user tapped them.
     */
    private fun requestPermission() {
        PermissionHelper.requestNotification(requireContext()) { _, systemServiceOn ->
            this.systemServiceOn = systemServiceOn

            if (NotificationManager.getNotificationConfig() != null) {
                changeState(NotificationManager.getNotificationConfig()!!)
            }
        }
    }

    /**
     * Scrolls the settings list back to its top.
     */
    fun scrollToTop() {
        svRoot.scrollTo(0, 0)
    }

    override fun clickBarDone() {

    }

    override fun getDone() = ""
}
