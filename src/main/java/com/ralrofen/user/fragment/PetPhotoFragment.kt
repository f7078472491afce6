/*
 * Manages the current user's pet album inside the shared photo-management screen. The base
 * fragment loads the list returned by setOriginalList into manageAdapter and calls back into
 * showTipCall, photoPageType and needCartoon. This subclass adds an empty view with an upload
 * button and switches its own hint labels off the base tips. When a ChangePetPhotoToPublicEvent
 * arrives on the main thread, it reloads the photos, turns the adapter's add slot back on, redraws
 * the list and recomputes the hints.
 */
package com.ralrofen.user.fragment

import android.view.View
import android.widget.TextView
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.ChangePetPhotoToPublicEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PetPhotoFragment : BaseManagePhotoFragment() {


    private val tvTipSub : TextView by  bind(R.id.tv_tip_sub)


    private val dragTip : TextView by  bind(R.id.tv_bottom)

    private val tvTip : TextView by bind(R.id.tv_tip)

    override fun getLayoutResId(): Int {
        return R.layout.fragment_pet_photo
    }


    override fun initView(root: View) {
        super.initView(root)

        // The adapter shows this view when it has no items, and its upload button opens the same
        // add-photo flow as the base screen.
        val emptyView = UIHelper.inflate(requireContext(),R.layout.layout_private_empty_view)
        val tvTip : TextView = emptyView.findViewById(R.id.tv_empty_content)
        tvTip!!.text = string(R.string.upload_pet_photos)
        val btnUpLoad : TextView = emptyView.findViewById(R.id.bt_upload)
        btnUpLoad.text = string(CommonR.string.btn_content_private_photos)
        btnUpLoad.click {
            jumpAddPhoto()
        }
        manageAdapter.setEmptyView(emptyView)

    }

    override fun setOriginalList(): List<PhotoEntity>? {
        // Requires a logged-in user, because the !! throws if none is set.
        return UserManager.getInstance().user!!.petAlbum
    }

    override fun isShowTips(): Boolean {
        return false
    }

    override fun showTipCall() {
        // The tip needs at least one photo and the drag hint needs at least two. With one photo,
        // the tip shows and the drag hint is hidden.
        tvTip.visibility = if(photoList.size>0) View.VISIBLE else View.GONE
        tvTipSub.gone()
        dragTip.visibility = if(photoList.size>1) View.VISIBLE else View.GONE
    }

    override fun photoPageType(): Int {
        return  12
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changePetPhotoToPublicEvent(event: ChangePetPhotoToPublicEvent) {
        refreshPhoto()
        // The add slot is only ever switched on here, never off.
        if (!manageAdapter.showAddField) {
            manageAdapter.showAddField = true
        }
        manageAdapter.notifyDataSetChanged()
        showTipCall()
    }

    override fun onChangePhotoOrder(fromPosition: Int, toPosition: Int) {

    }

    override fun needCartoon(): Boolean {
        return false
    }
}
