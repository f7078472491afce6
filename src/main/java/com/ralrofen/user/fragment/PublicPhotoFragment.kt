/*
 * Manages the public photo album, with the first photo serving as the user's avatar. Built on
 * BaseManagePhotoFragment, it seeds the list from the cached user's photos and shows tips plus a
 * badge with the count of new requests. When a reorder touches position 0, or a photo moved in
 * from another album leaves exactly one photo, setUserAvatar calls the API, updates the cached
 * user and posts ChangeAvatarEvent. This fragment receives that event too and re-flags index 0 as
 * the avatar. Album-change handlers run on the main thread and call refreshPhoto before notifying
 * the adapter.
 */
package com.ralrofen.user.fragment

import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.ChangeAvatarEvent
import com.ralrofen.common.event.ChangeLuxuryPhotoToPublicEvent
import com.ralrofen.common.event.ChangePetPhotoToPublicEvent
import com.ralrofen.common.event.ChangePrivatePhotoToPublicEvent
import com.ralrofen.common.event.ChangePublicPhotoToPrivateEvent
import com.ralrofen.common.event.NewProfilePhotoCommentEvent
import com.ralrofen.common.router.go
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.view.BadgeView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PublicPhotoFragment : BaseManagePhotoFragment() {

    private val dragTip: TextView by bind(R.id.tv_bottom)
    private val tvTip: TextView by bind(R.id.tv_tip)
    private val tvRedPoint: BadgeView by bind(R.id.tv_red_point)
    private val tvRequest: TextView by bind(R.id.tv_request)

    override val layoutResId: Int
        get() = R.layout.fragment_public_photo

    override fun photoPageType(): Int {
        return 1
    }

    override fun initView(root: View) {
        super.initView(root)
        initBadge()
        initListener()
    }

    private fun initListener() {
        findViewById<View>(R.id.cl_request).click { go("/user/RequestPublicPhoto") }
    }

    override fun setOriginalList(): MutableList<PhotoEntity> {
        val user = UserManager.getInstance().user
        // With no cached user, an empty list is returned, so the album starts empty.
        return user?.photos ?: ArrayList()
    }

    override fun onChangePhotoOrder(fromPosition: Int, toPosition: Int) {
        // Index 0 is the avatar slot, so any move into or out of it (for example index 3 to 0)
        // changes which photo is first, and the photo then at index 0 is sent as the new avatar.
        if (fromPosition == 0 || toPosition == 0) {
            setUserAvatar(photoList[0])
        }
    }

    override fun showTipCall() {
        // One photo is enough for the tip, but the drag tip needs at least two, since a single
        // photo cannot be reordered.
        tvTip.visible(photoList.size > 0)
        dragTip.visible(photoList.size > 1)
    }

    private fun initBadge() {
        if (UserManager.getInstance().userSetFontScale > 1.0f)
            tvRequest.text = string(R.string.public_album_requests_size_change)
        // Observing with viewLifecycleOwner ties updates to the view's lifetime, and the badge is
        // hidden whenever the count is zero or below.
        BadgeManager.getInstance().badgeLiveData.observe(viewLifecycleOwner) {
            tvRedPoint.visible(it.newRequestedPhoto > 0)
            tvRedPoint.badgeNum = it.newRequestedPhoto
        }
    }

    private fun setUserAvatar(photoEntity: PhotoEntity) {
        showLoading()
        ApiService.getApi().setAvatar(photoEntity.attachId)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(
                    null, {
                        UserManager.getInstance().user?.avatar = photoEntity.url
                        // Both the passed entity and the matching entry in the cached user's
                        // photos get the pending status, because they need not be the same object.
                        if (it.setPending) {
                            // 0: avatar waiting for review
                            photoEntity.status = 0
                            UserManager.getInstance().user?.photos?.forEach { item ->
                                if (photoEntity.attachId == item.attachId) {
                                    item.status = 0
                                }
                            }
                        }
                        // This fragment also handles ChangeAvatarEvent, so posting it re-flags the
                        // avatar in photoList.
                        EventBusHelper.post(ChangeAvatarEvent())
                    }, { }, { dismissLoading() })
                )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changePrivatePhotoToPublicEvent(event: ChangePrivatePhotoToPublicEvent) {
        refreshPhoto()
        // Only an album that just reached one photo sets the avatar, because the new photo is then
        // the only one; with more photos, the current first photo stays the avatar.
        if (photoList.size == 1) {
            setUserAvatar(photoList[0])
        }
        manageAdapter.notifyDataSetChanged()
        showTipCall()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changePublicPhotoToPrivateEvent(event: ChangePublicPhotoToPrivateEvent) {
        refreshPhoto()
        // Once a photo has left the album, the add slot is shown again.
        if (!manageAdapter.showAddField)
            manageAdapter.showAddField = true
        manageAdapter.notifyDataSetChanged()
        showTipCall()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeLuxuryPhotoToPublicEvent(event: ChangeLuxuryPhotoToPublicEvent) {
        refreshPhoto()
        if (photoList.size == 1) {
            setUserAvatar(photoList[0])
        }
        manageAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changePetPhotoToPublicEvent(event: ChangePetPhotoToPublicEvent) {
        refreshPhoto()
        if (photoList.size == 1) {
            setUserAvatar(photoList[0])
        }
        manageAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeAvatarEvent(event: ChangeAvatarEvent) {
        refreshPhoto()
        // Only index 0 gets avatar = true, and every other photo is cleared, so exactly one photo
        // is flagged whenever the list is non-empty.
        photoList.forEachIndexed { i, it -> it.avatar = i == 0; }
        manageAdapter.notifyDataSetChanged()
    }

    /*-------------- 照片 评论 start------------------*/
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NewProfilePhotoCommentEvent) {
        dealCommentPhoto(event.attachId, event.userId, event.photoCommentCnt)
    }

    private fun dealCommentPhoto(attachId: String, userId: String, photoCnt: Int) {
        val user = UserManager.getInstance().user
        // Events for other users are ignored, and so are all events when no user is cached,
        // because null never equals the non-null userId.
        if (userId != user?.userId)
            return
        photoList.forEach {
            if (it.attachId == attachId) {
                // The count from the event replaces the stored value rather than adding to it.
                it.commentCnt = photoCnt
            }
        }
    }
    /*-------------- 照片 评论 end ------------------*/
}
