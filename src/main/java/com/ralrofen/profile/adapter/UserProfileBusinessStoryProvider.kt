/*
 * Binds the business-story row of the profile list for the adapter's user, with its photos in a
 * horizontal RecyclerView. The text is built from the optional short text and the main content,
 * and the row collapses to zero height when the main content is empty. With attachments, a posted
 * block installs a fresh photo adapter and then sets up the video panel. A video, if present,
 * replaces the photo list. Taps on a photo open the photo browser at that position, and taps on
 * the panel play the first video.
 */
package com.ralrofen.profile.adapter

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.widget.ExpandableView
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.profile.R

class UserProfileBusinessStoryProvider : BaseItemProvider<Any>() {
    /**
     * Parses to 19, the view type this provider answers for.
     */
    override val itemViewType = "19".toInt()
    override val layoutId = R.layout.item_profile_business_story

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        // The item is not inspected: every bind shows the business story of the adapter's user.
        initBusinessMoreInfo(helper, user)
    }

    private fun initBusinessMoreInfo(helper: BaseViewHolder, userEntity: UserEntity) {
        val content =
            userEntity.businessStory.content.replaceBlankLeaveOne("\n")
        val tvContentBodyShape = helper.getView<ExpandableView>(R.id.tv_content_body_shape)
        val gridPhotos = helper.getView<RecyclerView>(R.id.rv_business_photos)
        val tvLabelBodyShape = helper.getView<TextView>(R.id.tv_label_body_shape)

        tvLabelBodyShape.text = string(com.ralrofen.common.R.string.edit_profile_business_story)
        if (content.isNotEmpty()) {
            // WRAP_CONTENT is restored here because a recycled holder may still carry the zero
            // height set further down.
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            val sb = StringBuilder()
            // A non-empty short text is placed on its own line before the main content.
            if (userEntity.businessStory.smallerContent.isNotEmpty()) {
                sb.append(userEntity.businessStory.smallerContent)
                sb.append("\n")
            }
            sb.append(content)
            tvContentBodyShape.setOriginalText(sb.toString())
            if (userEntity.businessStory.attachments.isEmpty()) {
                gridPhotos.gone()
            } else {
                gridPhotos.visible()
                // The photo list and the video panel are filled on a later pass of the main
                // thread, after this bind returns. initVideo runs second, so its visibility choice
                // wins.
                gridPhotos.post {
                    initPhotos(
                        gridPhotos,
                        userEntity
                    )
                    initVideo(
                        helper,
                        userEntity.businessStory.attachments,
                        userEntity.businessStory.videoAttachments
                    )
                }
            }
        } else {
            helper.itemView.layoutParams.height = 0
        }
    }

    private fun initVideo(
        helper: BaseViewHolder,
        attachments: List<AttachmentEntity>,
        videoAttachments: List<ProfileVideoEntity>
    ) {
        val csVideo = helper.getView<ConstraintLayout>(R.id.cs_video)
        val ivThumb = helper.getView<ImageView>(R.id.iv_video_thumb)
        val gridPhotos = helper.getView<RecyclerView>(R.id.rv_business_photos)
        // The thumbnail comes from the first general attachment, so this relies on the non-empty
        // attachments check made by the caller.
        ivThumb.load(attachments[0].url)
        csVideo.visible(videoAttachments.isNotEmpty())
        // Any video hides the photo list, so photos and video never show together.
        gridPhotos.visible(videoAttachments.isEmpty())
        csVideo.click {
            val url = videoAttachments[0].url
            goPlayVideo(videoUri = url)
        }
    }

    private fun initPhotos(
        gridPhotos: RecyclerView,
        userEntity: UserEntity,
    ) {
        // Only URLs go to the list adapter. The full attachments are kept for the preview so that
        // their ids reach the browser.
        val photos = mutableListOf<String>().apply {
            addAll(userEntity.businessStory.attachments.map { it.url })
        }
        // Each bind builds a new adapter that replaces the previous one on the recycled view.
        val adapter = BusinessPhotoAdapter()
        adapter.setList(photos)
        // Photos are mapped one to one from attachments, so the clicked position is also the
        // attachment index.
        adapter.setOnItemClickListener { _, _, position ->
            previewPhoto(
                position,
                userEntity,
                userEntity.businessStory.attachments
            )
        }
        gridPhotos.layoutManager = LinearLayoutManager(
            gridPhotos.context, LinearLayoutManager.HORIZONTAL, false
        )
        gridPhotos.adapter = adapter

        // Removing the decoration added on the previous bind keeps the 12dp spacing from stacking
        // up on every rebind.
        if (gridPhotos.itemDecorationCount > 0) {
            gridPhotos.removeItemDecorationAt(0)
        }
        gridPhotos.addLinearItemDecoration(true, 12.dp2Px(), false, false)
    }

    /**
     * Converts every attachment to a PhotoEntity and opens the photo browser in preview mode. The
     * photos and the user are passed as JSON extras.
     */
    private fun previewPhoto(
        index: Int,
        userEntity: UserEntity,
        attachments: List<AttachmentEntity>
    ) {
        val photos = mutableListOf<PhotoEntity>()
        for (attachment in attachments) {
            photos.add(
                PhotoEntity(
                    url = attachment.url,
                    id = attachment.id
                )
            )
        }

        go("/common/photoBrowser") {
            withString("photos", JsonUtil.toJson(photos))
            // Negative positions are clamped to 0, so the browser always opens at a valid start.
            withInt("index", if (index < 0) 0 else index)
            withString("user_entity", JsonUtil.toJson(userEntity))
            withBoolean("is_preview", true)
            withString("OPEN_FROM", "open_from_more_info_edit")
        }
    }
}
