/*
 * Binds one profile list row that shows either the business story or the body-shape story of the
 * adapter's user, depending on whether the bound item equals "19" or "20". Both paths build the
 * story text, pass it to the expandable text view, and collapse the whole row to zero height when
 * the text is empty. When the story has attachments, the photo grid and then the video panel are
 * filled in a block posted to the grid. The grid's cell size is taken from its measured width.
 * Tapping a photo opens the photo browser at that photo, and tapping the video panel plays the
 * first video.
 */
package com.ralrofen.profile.adapter

import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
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
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.profile.R

class UserProfileBodyShapeProvider : BaseItemProvider<Any>() {

    /**
     * Parses to 20, the view type this provider registers with the multi-provider adapter.
     */
    override val itemViewType = "20".toInt()
    override val layoutId = R.layout.item_profile_body_shape

    override fun convert(helper: BaseViewHolder, item: Any) {
        // The user comes from the adapter, not from the item. The cast throws if this provider is
        // attached to any other adapter type.
        val user = (getAdapter() as UserProfileBaseAdapter).user
        // The item only selects which story to show. A value equal to neither string leaves the
        // recycled view exactly as it was last bound.
        if (item == "19") {
            initBusinessMoreInfo(helper, user)
        } else if (item == "20") {
            initBodyMoreInfo(helper, user)
        }
    }

    private fun initBusinessMoreInfo(helper: BaseViewHolder, userEntity: UserEntity) {
        val content =
            userEntity.businessStory.content.replaceBlankLeaveOne("\n")
        val tvContentBodyShape = helper.getView<ExpandableView>(R.id.tv_content_body_shape)
        val gridPhotos = helper.getView<GridLayout>(R.id.grid_photos)
        val tvLabelBodyShape = helper.getView<TextView>(R.id.tv_label_body_shape)

        tvLabelBodyShape.text = string(com.ralrofen.common.R.string.edit_profile_business_story)
        if (content.isNotEmpty()) {
            // The height is set on both branches because holders are recycled: a row collapsed for
            // one bind must be restored to WRAP_CONTENT for the next.
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            val sb = StringBuilder()
            // A non-empty short text goes on its own line above the main text, so "A" and "B"
            // become "A\nB".
            if (userEntity.businessStory.smallerContent.isNotEmpty()) {
                sb.append(userEntity.businessStory.smallerContent)
                sb.append("\n")
            }
            sb.append(content)
            tvContentBodyShape.setOriginalText(sb.toString())
            // With no attachments, both the grid and the video panel are hidden. Otherwise their
            // final visibility is decided later, inside the posted block.
            if (userEntity.businessStory.attachments.isEmpty()) {
                gridPhotos.gone()
                helper.getView<ConstraintLayout>(R.id.cs_video).gone()
            } else {
                gridPhotos.visible()
                // Posting defers the work until after layout, so that gridPhotos.width is non-zero
                // when initPhotos sizes its cells. initVideo runs second and hides the grid again
                // whenever there is a video.
                gridPhotos.post {
                    initPhotos(
                        gridPhotos,
                        userEntity,
                        userEntity.businessStory.attachments
                    )
                    initVideo(
                        helper,
                        userEntity.businessStory.attachments,
                        userEntity.businessStory.videoAttachments
                    )
                }
            }
        } else {
            // A zero height hides the row while it stays in the list, so list positions do not
            // change.
            helper.itemView.layoutParams.height = 0
        }
    }

    private fun initBodyMoreInfo(helper: BaseViewHolder, userEntity: UserEntity) {
        val content = userEntity.bodyShapeStory.content.replaceBlankLeaveOne("\n")
        val tvContentBodyShape = helper.getView<ExpandableView>(R.id.tv_content_body_shape)
        val gridPhotos = helper.getView<GridLayout>(R.id.grid_photos)
        val tvLabelBodyShape = helper.getView<TextView>(R.id.tv_label_body_shape)

        tvLabelBodyShape.text = string(com.ralrofen.common.R.string.edit_profile_body_shape_story)
        if (content.isNotEmpty()) {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Unlike the business path, no short text is prepended here.
            tvContentBodyShape.setOriginalText(content)
            if (userEntity.bodyShapeStory.attachments.isEmpty()) {
                gridPhotos.gone()
                helper.getView<ConstraintLayout>(R.id.cs_video).gone()
            } else {
                gridPhotos.visible()
                gridPhotos.post {
                    initPhotos(
                        gridPhotos,
                        userEntity,
                        userEntity.bodyShapeStory.attachments
                    )
                    initVideo(
                        helper,
                        userEntity.bodyShapeStory.attachments,
                        userEntity.bodyShapeStory.videoAttachments
                    )
                }
            }
        } else {
            helper.itemView.layoutParams.height = 0
        }
    }

    /**
     * Callers only reach this with a non-empty attachments list, which it needs because the
     * thumbnail is the first general attachment, not an entry from the video list. Any video makes
     * the video panel visible and the grid gone, so the two never show together.
     */
    private fun initVideo(
        helper: BaseViewHolder,
        attachments: List<AttachmentEntity>,
        videoAttachments: List<ProfileVideoEntity>
    ) {
        val csVideo = helper.getView<ConstraintLayout>(R.id.cs_video)
        val ivThumb = helper.getView<ImageView>(R.id.iv_video_thumb)
        val gridPhotos = helper.getView<GridLayout>(R.id.grid_photos)
        ivThumb.load(attachments[0].url)
        csVideo.visible(videoAttachments.isNotEmpty())
        gridPhotos.visible(videoAttachments.isEmpty())
        csVideo.click {
            // The first video is read only when the panel is tapped, and the panel is gone
            // whenever the video list is empty.
            val url = videoAttachments[0].url
            goPlayVideo(videoUri = url)
        }
    }

    private fun initPhotos(
        gridPhotos: GridLayout,
        userEntity: UserEntity,
        attachments: List<AttachmentEntity>
    ) {
        // Old cells are cleared so that rebinding a recycled row does not append duplicate photos.
        if (gridPhotos.childCount != 0) {
            gridPhotos.removeAllViews()
        }

        val padding = 16.dp2Px()
        // Three cells fit per row: each cell is a third of the width less 0.75 of the gap. If the
        // grid is 1080px and 16dp is 48px, each cell is 360 - 36 = 324px. A row of three cells
        // with two 48px gaps then takes 1068px.
        val width = (gridPhotos.width / 3 - (0.75 * padding).toInt())
        for ((index, attachment) in attachments.withIndex()) {
            val currentIndex = index + 1
            val params = LinearLayout.LayoutParams(width, width)
            // Every photo, including those in the first row, gets a top gap of the same size as
            // the horizontal gap.
            params.topMargin = padding
            ImageView(context).apply {
                // Every third photo ends a row, so it gets no right margin
                layoutParams = if (currentIndex % 3 == 0) {
                    params.apply {
                        rightMargin = 0
                    }
                } else {
                    params.apply {
                        rightMargin = padding
                    }
                }
                click {
                    // The loop index captured here is the attachment's position, which the browser
                    // opens at.
                    previewPhoto(index, userEntity, attachments)
                }
                load(attachment.url)
                gridPhotos.addView(this)
            }

        }
    }

    /**
     * Opens the photo browser with every attachment, not just the tapped one. URLs and ids are
     * converted to PhotoEntity and passed, together with the user, as JSON route extras.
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
            // A negative index is clamped, so -1 opens at 0.
            withInt("index", if (index < 0) 0 else index)
            withString("user_entity", JsonUtil.toJson(userEntity))
            withBoolean("is_preview", true)
            withString("OPEN_FROM", "open_from_more_info_edit")
        }
    }

}
