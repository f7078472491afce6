package com.ralrofen.profile.adapter

import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.manager.UserManager
import com.ralrofen.profile.R

/**
 * Provider for view type 15: the "share my private photos" button, shown on another user's
 * profile while they can't see my approved private photos.
 */
class UserProfileSharePrivateAlbumProvider(private var isPreview: Boolean) : BaseItemProvider<Any>() {
    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_SHARE_PRIVATE_ALBUM.toInt()

    override val layoutId: Int = R.layout.item_profile_share_private_album

    fun setPreview(preview: Boolean) { isPreview = preview }

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val hasPrivate = UserManager.getInstance().user?.privateAlbum?.any { it.status == 1 } == true
        helper.setGone(R.id.tv_share_private_photos, isPreview || !hasPrivate || user.canAccessMyPrivate == 1 || user.isBlocked)
    }
}
