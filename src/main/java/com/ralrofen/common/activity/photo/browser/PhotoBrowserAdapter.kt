/*
 * Binds one photo page, always loading the image fit-center, then sets up a single action button.
 * The button's state comes from the photo's type and status and from userEntity, which can be
 * reassigned to the owner of the photos being shown. Taps on the button go to the callbacks passed
 * to the constructor. Only the first matching case applies.
 */
package com.ralrofen.common.activity.photo.browser

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible

/**
 * One page per photo of [PhotoBrowserActivity]. A private photo (1002) of another user whose album
 * is not granted shows a lock with a request button; the 1004/1005 cards ask the user to post
 * photos; everything else shows the photo itself.
 */
class PhotoBrowserAdapter(
    private val from: String,
    private val onFinishBlock: () -> Unit = {},
    private val isCustomSticker: Boolean = false,
    private val requestPrivateAlbumAccess: () -> Unit = {},
    private val onAddPhotoAction: () -> Unit = {},
    private val onHiddenPic: () -> Unit = {},
    private val activity: Activity,
    var userEntity: UserEntity? = null,
) : BaseQuickAdapter<PhotoEntity, BaseViewHolder>(R.layout.item_photo_browser) {

    override fun convert(holder: BaseViewHolder, item: PhotoEntity) {
        val photo = holder.getView<ImageView>(R.id.iv_photo)
        val tvAction = holder.getView<TextView>(R.id.tv_photo_action)
        // Comparing the two ids also gives true when both are null, for example when no owner is
        // set and no user is logged in.
        val mine = userEntity?.userId == UserManager.getInstance().user?.userId
        photo.load(item.image, isFitCenter = true)
        // Every branch sets visibility, and every visible branch sets enabled and a new listener,
        // so a recycled holder never keeps the previous page's button.
        when {
            item.type == 1002 && !mine && userEntity?.privateAlbumStatus != 1 -> {
                tvAction.visible()
                // Status 2 means access was already requested: the button shows the requested text
                // and is disabled. Any other status except 1 leaves it enabled.
                tvAction.isEnabled = userEntity?.privateAlbumStatus != 2
                tvAction.setText(
                    if (userEntity?.privateAlbumStatus == 2) R.string.photo_browser_private_requested
                    else R.string.photo_browser_request_private
                )
                tvAction.click { requestPrivateAlbumAccess() }
            }
            item.type == 1004 || item.type == 1005 -> {
                tvAction.visible()
                // hasRequestedPhoto == 1 disables the button with the requested text; any other
                // value leaves it enabled.
                tvAction.isEnabled = userEntity?.hasRequestedPhoto != 1
                tvAction.setText(
                    if (userEntity?.hasRequestedPhoto == 1) R.string.photo_browser_photo_requested
                    else R.string.photo_browser_ask_for_photos
                )
                tvAction.click { onAddPhotoAction() }
            }
            // This is reached only when neither card case above matched, so a hidden 1002 photo in
            // an album the viewer can't access still shows the request button.
            item.status == 2 && !mine -> {
                // A photo hidden from non-members.
                tvAction.visible()
                tvAction.isEnabled = true
                tvAction.setText(R.string.photo_browser_upgrade_to_see)
                tvAction.click { onHiddenPic() }
            }
            else -> tvAction.gone()
        }
    }
}
