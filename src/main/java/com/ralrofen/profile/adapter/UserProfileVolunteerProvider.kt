/*
 * Shows a profile row for the user's storyOfCharity: its text goes in an ExpandableView and its
 * attachments go in a three-column photo grid. When there is nothing to show, the whole row
 * collapses to zero height. convert takes the user from the owning UserProfileBaseAdapter and
 * passes the views to initVolunteer. Tapping a photo calls previewPhoto with the same filtered
 * attachment list the grid shows, so the tapped position matches the photo opened in the browser.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ralrofen.profile.adapter

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableView
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.profile.R

/**
 * Must be attached to a UserProfileBaseAdapter, because convert casts getAdapter() to that type to
 * read the user.
 */
class UserProfileVolunteerProvider : BaseItemProvider<Any>() {

    override val layoutId: Int = R.layout.item_profile_volunteer_work

    /**
     * The host adapter uses this view type to route items to this provider; the value is parsed
     * from a string when the provider is built.
     */
    override val itemViewType: Int = "24".toInt()

    override fun convert(helper: BaseViewHolder, item: Any) {
        val volunteerContent = helper.getView<ExpandableView>(R.id.volunteer_content)
        val volunteerPhotos = helper.getView<RecyclerView>(R.id.volunteer_photos)
        // The item argument is not read; every value comes from the adapter's user.
        initVolunteer(
            (getAdapter() as UserProfileBaseAdapter).user,
            volunteerContent,
            volunteerPhotos,
            helper
        )
    }

    private fun initVolunteer(
        user: UserEntity,
        content: ExpandableView,
        photos: RecyclerView,
        helper: BaseViewHolder
    ) {
        // Becomes true only when there is text or at least one kept attachment, and decides at the
        // end whether the row keeps its height.
        var cancel = false
        val attachments = if (user.userId == UserManager.getInstance().user?.userId) {
            //如果查看自己的用户
            user.storyOfCharity?.attachments.orEmpty().toMutableList()
        } else {
            //如果看别人只显示 status为1的图片
            user.storyOfCharity?.attachments.orEmpty().filter { it.status == 1 }.toMutableList()
        }


        // The row has content if the text is non-blank or an attachment survived the filter; for
        // example, no text and one status 1 photo still shows the grid.
        if (user.storyOfCharity != null && (!user.storyOfCharity!!.content.isNullOrBlank() || attachments.isNotEmpty())) {
            when {
                !user.storyOfCharity!!.content.isNullOrEmpty() -> {
                    //显示内容
                    content.visible()
                    content.setOriginalText(user.storyOfCharity!!.content)
                }
                else -> {
                    content.gone()
                }
            }
            when {
                attachments.isEmpty() -> {
                    //隐藏photo
                    photos.gone()
                }
                else -> {
                    photos.visible()
                    // A new child adapter is built on every bind, so a recycled holder never keeps
                    // an earlier user's photos.
                    val photosAdapter = UserProfileVolunteerPhotosChildItemAdapter()
                    photosAdapter.setList(attachments)
                    photos.adapter = photosAdapter
                    // The lambda captures this bind's attachments list, so the position indexes
                    // the same list the grid displays.
                    photosAdapter.setOnItemClickListener { adapter, view, position ->
                        previewPhoto(position, user, attachments)
                    }
                    // The layout manager is null only on the first bind of this RecyclerView, so
                    // this check stops decorations from stacking each time a recycled holder is
                    // bound again.
                    if (photos.layoutManager == null) {
                        photos.addGridItemDecoration(dp2Px(10), dp2Px(10), false, false, true)
                    }
                    // Set after the check above, so later binds find it non-null and skip adding
                    // the decoration.
                    photos.layoutManager = GridLayoutManager(photos.context, 3)

                }
            }
            cancel = true
        }
        // WRAP_CONTENT restores a row that an earlier bind collapsed, while height 0 hides the row
        // but keeps it in the list.
        if (cancel) helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT else helper.itemView.layoutParams.height =
            0
    }

    /**
     * 图片预览
     */
    private fun previewPhoto(index: Int, user: UserEntity, attachments: MutableList<AttachmentEntity>) {
        // Only url and id are carried over to the photo browser.
        val photos = arrayListOf<PhotoEntity>()
        attachments.forEach {
            photos.add(
                PhotoEntity(
                    url = it.url,
                    id = it.id
                )
            )
        }
        go("/common/photoBrowser") {
            withString("photos", JsonUtil.toJson(photos))
            // A negative position is clamped to the first photo.
            withInt("index", if (index < 0) 0 else index)
            withString("user_entity", JsonUtil.toJson(user))
            withBoolean("is_preview", true)
            withString("OPEN_FROM", "open_from_more_info_edit")
        }
    }

    inner class UserProfileVolunteerPhotosChildItemAdapter :
        BaseQuickAdapter<AttachmentEntity, BaseViewHolder>(R.layout.item_profile_volunteer_pohoto) {
        /**
         * An empty url makes the thumbnail invisible but it still takes its grid cell; load is
         * called either way with 8dp rounded corners.
         */
        override fun convert(helper: BaseViewHolder, item: AttachmentEntity) {
            val imageView = helper.getView<ImageView>(R.id.thumb)
            if (item.url!!.isEmpty()) {
                imageView.invisible()
            } else {
                imageView.visible()
            }
            imageView.load(item.url!!, radius = dp2Px(8))
        }
    }
}
