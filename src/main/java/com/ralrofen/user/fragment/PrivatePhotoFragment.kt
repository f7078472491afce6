/*
 * Manages the current user's private album in the shared photo-management screen, with the base
 * fragment supplying the list from setOriginalList. It adds a row that opens the access-requests
 * screen and a badge fed by BadgeManager's live data. Events moving a photo between public and
 * private reload the list and redraw it, and the private-to-public case also turns the add slot
 * back on. NewProfilePhotoCommentEvent updates comment counts in photoList, but only for the
 * logged-in user's own photos.
 */
package com.ralrofen.user.fragment

import android.view.View
import android.widget.TextView
import com.ralrofen.common.data.entity.BadgeEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.ChangePrivatePhotoToPublicEvent
import com.ralrofen.common.event.ChangePublicPhotoToPrivateEvent
import com.ralrofen.common.event.NewProfilePhotoCommentEvent
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.view.BadgeView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PrivatePhotoFragment : BaseManagePhotoFragment() {

    private val tvRedPoint: BadgeView by bind(R.id.tv_red_point)
    private val tvRequest: TextView by bind(R.id.tv_request)


    private val tvTip: TextView by  bind(R.id.tv_tip)

    private val dragTip : TextView by bind(R.id.tv_bottom)
    override fun getLayoutResId(): Int {
        return R.layout.fragment_private_photo
    }


    override fun initView(root: View) {
        super.initView(root)

        // The listener and badge setup run after super.initView, so the base view setup has
        // already finished.
        initListener()
        intBadge();

        val emptyView = UIHelper.inflate(requireContext(),R.layout.layout_private_empty_view)
        val btnUpLoad : View = emptyView.findViewById(R.id.bt_upload)
        btnUpLoad.click {
            jumpAddPhoto()
        }
        manageAdapter.setEmptyView(emptyView)
    }

    private fun intBadge(){

        // At large font scales the request label switches to alternate text. For example, a scale
        // of 1.3 uses the size_change string, while 1.0 keeps the text from the layout.
        if(UserManager.getInstance().userSetFontScale >= 1.25f){
            tvRequest.text =  string(R.string.private_album_requests_size_change)
        }

        val liveData = BadgeManager.getInstance().badgeLiveData
        // Bound to this fragment's view lifecycle, so updates stop once the view is destroyed.
        liveData.observe(viewLifecycleOwner,  object : androidx.lifecycle.Observer<BadgeEntity> {
            override fun onChanged(data: BadgeEntity) {

                // The badge is hidden when the count is 0 and shown for any positive count.
                tvRedPoint.visible(data!!.newRequestedPriAlbum>0)
                tvRedPoint.badgeNum = data.newRequestedPriAlbum
            }
        })
    }

    private fun initListener() {
        findViewById<View>(R.id.ll_request).click { go("/user/ManagePhotoAccess") }
    }

    override fun setOriginalList(): List<PhotoEntity>? {
        return UserManager.getInstance().user!!.privateAlbum
    }

    override fun showTipCall() {
        // The tip counts adapter items rather than photoList, while the drag hint needs at least
        // two entries in photoList.
        tvTip.visibility = if(manageAdapter.itemCount > 1) View.VISIBLE else View.GONE
        dragTip.visibility = if(photoList.size>1) View.VISIBLE else View.GONE
    }

    override fun needCartoon(): Boolean {
        return false
    }

    override fun photoPageType(): Int {
        return  2
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changePublicPhotoToPrivateEvent(event: ChangePublicPhotoToPrivateEvent) {
        // Unlike the private-to-public handler below, this one leaves showAddField unchanged.
        refreshPhoto()
        manageAdapter.notifyDataSetChanged()
        showTipCall()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changePrivatePhotoToPublicEvent(event: ChangePrivatePhotoToPublicEvent) {
        refreshPhoto()
        if (!manageAdapter.showAddField) {
            manageAdapter.showAddField = true
        }
        manageAdapter.notifyDataSetChanged()
        showTipCall()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NewProfilePhotoCommentEvent) {
        // Only the attachment id, user id and new comment count are passed on from the event.
        dealCommentPhoto(event.attachId, event.userId, event.photoCommentCnt);
    }



    private fun dealCommentPhoto(attachId: String, userId: String, photoCnt: Int) {
       val user =  UserManager.getInstance().user
        // Events for other users are ignored. If no user is logged in, user?.userId is null, so
        // the method also returns here.
        if (userId != user?.userId) {
            return
        }
        // Every entry with a matching attachId gets the new count. No adapter notification is made
        // here.
        for (entity in photoList) {
            if (entity.attachId == attachId) {
                entity.commentCnt = photoCnt
            }
        }
    }

    override fun onChangePhotoOrder(fromPosition: Int, toPosition: Int) {

    }
}
