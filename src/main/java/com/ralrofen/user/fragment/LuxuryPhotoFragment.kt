/*
 * Shows and manages the current user's luxury album on top of BaseManagePhotoFragment. The list
 * comes from the user's luxuryAlbum, an empty view offers an upload button, and the two tip views
 * follow the photo count. An event saying a luxury photo turned public reloads the list on the
 * main thread and brings back the add slot. Changes to photo order are ignored.
 */
package com.ralrofen.user.fragment

import android.view.View
import android.widget.TextView
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.ChangeLuxuryPhotoToPublicEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Manages the luxury photo album and its tips.
 */
class LuxuryPhotoFragment : BaseManagePhotoFragment() {

    private val tvTip by bind<TextView>(R.id.tv_tip)
    private val tip by bind<TextView>(R.id.tv_bottom)

    override fun getLayoutResId(): Int {
        return R.layout.fragment_luxury_photo
    }

    override fun setOriginalList(): List<PhotoEntity> {
        // Throws if no user is loaded.
        return UserManager.instance.user!!.luxuryAlbum
    }

    override fun initView(root: View) {
        super.initView(root)

        val emptyView = UIHelper.inflate(requireContext(), R.layout.layout_private_empty_view)
        emptyView.findViewById<TextView>(R.id.tv_empty_content).text =
            string(R.string.label_upload_more_luxury)
        emptyView.findViewById<TextView>(R.id.bt_upload)
            .click {
                jumpAddPhoto()
            }
        manageAdapter.setEmptyView(emptyView)
    }

    override fun photoPageType(): Int = 5

    override fun showTipCall() {
        // With one photo only tvTip shows, with two or more both tips show, and with none both are
        // gone.
        tvTip.visibility = if (photoList.size > 0) View.VISIBLE else View.GONE
        tip.visibility = if (photoList.size > 1) View.VISIBLE else View.GONE
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun changeLuxuryPhotoToPublicEvent(changeLuxuryPhotoToPublicEvent: ChangeLuxuryPhotoToPublicEvent) {
        // Reload the photos and make sure the add slot is shown again
        refreshPhoto()
        if (!manageAdapter.showAddField) {
            manageAdapter.showAddField = true
        }
        // Redraws the whole list after the reload, then the tips are set from the new count.
        manageAdapter.notifyDataSetChanged()
        showTipCall()
    }

    /**
     * Order changes get no handling in this fragment.
     */
    override fun onChangePhotoOrder(oldPostion: Int, newPosition: Int) {
        // do nothing
    }

    override fun needCartoon(): Boolean = false
}
