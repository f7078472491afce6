/*
 * Binds one profile list row from the first entry of the adapter user's perfectDate list. The row
 * shows a like count and like icon, expandable text, a category and location line, and either a
 * photo grid or a video thumbnail. The data comes from the owning UserProfileBaseAdapter's user,
 * not from the item argument, so this provider must be attached to that adapter type. A full bind
 * collapses the row when perfectDate is empty, while a partial bind with payload 1 refreshes only
 * the like area. Like taps go out through the constructor callback once needVerify passes, and
 * photo taps open a browser route with JSON-serialized data.
 */
package com.ralrofen.profile.adapter

import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.blankj.utilcode.util.SPUtils
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.common.util.buildSpannableString
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.profile.R

/**
 * firstIdeaLike receives the id of perfectDate[0] and the like state as it was at bind time, so
 * the callback sees the state from before the tap.
 */
class UserProfileFirstIdeaProvider(private val firstIdeaLike: (ideaId: String, isLiked: Boolean) -> Unit) :
    BaseItemProvider<Any>() {

    /**
     * The adapter sends items to this provider by this view type, which evaluates to 9.
     */
    override val itemViewType: Int = "9".toInt()

    override val layoutId: Int = R.layout.item_profile_first_idea

    /**
     * Read once, on first use, and kept for the provider's lifetime; it may be null, which the
     * comparison in initFirstIdea allows for.
     */
    private val self by lazy { UserManager.getInstance().user }

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        // Zero height keeps the row in the list but makes it take no space.
        if (user.perfectDate.isEmpty()) {
            helper.itemView.layoutParams.height = 0
        } else {
            helper.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            initLikes(user, helper)
            initFirstIdea(user, helper)
        }
    }

    /**
     * Only the first payload is checked: payload 1 rebinds just the like views, and any other
     * value leaves the row as the full bind set it.
     */
    override fun convert(helper: BaseViewHolder, item: Any, payloads: List<Any>) {
        super.convert(helper, item, payloads)
        val user = (getAdapter() as UserProfileBaseAdapter).user
        val payload = payloads[0]
        when (payload) {
            1 -> {
                initLikes(user, helper)
            }
        }
    }

    private fun initLikes(user: UserEntity, helper: BaseViewHolder) {
        val tvLikes = helper.getView<TextView>(R.id.tv_likes)
        val ivLike = helper.getView<ThemeImageView>(R.id.iv_like)
        // Stored font scale, defaulting to 1.0; above 1.2 the icon's bottom margin is 2dp instead
        // of 1dp, so a scale of 1.3 gives 2dp.
        val fontSize = SPUtils.getInstance().getFloat("FONT_USER_SET_CONFIG", 1.0f)
        val layoutParams = ivLike.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.setMargins(4.dp2Px(), 0.dp2Px(), 0.dp2Px(), if (fontSize > 1.2) 2.dp2Px() else 1.dp2Px())
        ivLike.layoutParams = layoutParams
        if (user.perfectDate.isNotEmpty()) {
            tvLikes.text = user.perfectDate[0].likeCnt
            // The count is hidden only when it is exactly the string "0".
            tvLikes.visible(user.perfectDate[0].likeCnt != "0")
        } else {
            tvLikes.gone()
        }

        // Only a status of "1" counts as liked; any other value shows the normal icon.
        val isLiked = user.perfectLikeStatus == "1"
        if (isLiked) {
            ivLike.setImageResource(com.ralrofen.common.R.drawable.icon_ideas_liked)
        } else {
            ivLike.setImageResource(com.ralrofen.common.R.drawable.icon_ideas_like_normal)
        }
        // The click captures isLiked from this bind, so the icon and the reported state stay stale
        // until the row is rebound, for example by payload 1.
        ivLike.click {
            needVerify(context) {
                firstIdeaLike.invoke(user.perfectDate[0].id, isLiked)
            }
        }
    }

    private fun initFirstIdea(user: UserEntity, helper: BaseViewHolder) {
        val tvContent = helper.getView<ExpandableTextView>(R.id.tv_first_idea_content)
        val tvLocation = helper.getView<TextView>(R.id.tv_first_idea_location)
        val gridPhotos = helper.getView<GridLayout>(R.id.grid_photos)
        val cs = helper.getView<ConstraintLayout>(R.id.cs_media)
        val perfectDate = user.perfectDate[0]
        // The profile owner sees placePending when it is not blank, falling back to place; other
        // viewers always see place.
        val originPlace = if (user.userId == self?.userId) {
            perfectDate.placePending.ifBlank {
                perfectDate.place
            }
        } else {
            perfectDate.place
        }
        // State and country abbreviations are used when not blank; otherwise the full names are
        // used.
        val location = getLocationStr(
            originPlace.replaceBlankLeaveOne("\n"),
            perfectDate.cityName,
            perfectDate.stateAbbr.ifBlank { perfectDate.stateName },
            perfectDate.countryAbbr.ifBlank { perfectDate.countryName }
        )
        // Published content takes precedence over contentPending; both pass through deleteSugar
        // and blank-collapsing before display.
        if (perfectDate.content.isNotEmpty() || perfectDate.contentPending.isNotEmpty()) {
            val tempContent =
                if (perfectDate.content.isNotEmpty()) StringUtils.deleteSugar(perfectDate.content)
                    .replaceBlankLeaveOne("\n") else StringUtils.deleteSugar(perfectDate.contentPending).replaceBlankLeaveOne(
                    "\n"
                )
            tvContent.setOriginalText(tempContent)
        }

        // Category and location each get an italic label followed by a non-italic value in the
        // theme text color; each pair is skipped when its value is empty.
        tvLocation.buildSpannableString {
            if (perfectDate.category.isNotEmpty()) {
                addText(string(com.ralrofen.common.R.string.category_start), isNeedEndSpace = true, method = {
                    config(context.color(com.ralrofen.libs.R.color.text_theme), isBold = false, isItalic = true)
                })
                addText(perfectDate.category, isNeedEndSpace = true, method = {
                    config(context.color(com.ralrofen.libs.R.color.text_theme), isBold = false, isItalic = false)
                })
            }
            if (location.isNotEmpty()) {
                addText(string(com.ralrofen.common.R.string.location_start_tip), isNeedEndSpace = true, method = {
                    config(context.color(com.ralrofen.libs.R.color.text_theme), isBold = false, isItalic = true)
                })
                addText(location, isNeedEndSpace = true, method = {
                    config(context.color(com.ralrofen.libs.R.color.text_theme), isBold = false, isItalic = false)
                })
            }
        }

        // The photo grid needs both attachments and the resource flag to be true; otherwise a
        // video alone can still show the media area.
        if (perfectDate.attachments.isNotEmpty() &&
            boolean(com.ralrofen.common.R.bool.first_dating_idea_can_upload_file)
        ) {
            // 多图
            cs.visible()
            gridPhotos.visible()
            // Posting defers the work until after layout, so initPhotos reads a measured grid
            // width; initVideo runs afterwards and hides the grid again if a video exists.
            gridPhotos.post {
                initPhotos(gridPhotos, user, perfectDate.attachments)
                initVideo(helper, perfectDate.videoAttachments)
            }
        } else if (perfectDate.videoAttachments.isNotEmpty()) {
            // 单视频
            cs.visible()
            initVideo(helper, perfectDate.videoAttachments)
        } else {
            gridPhotos.gone()
            cs.gone()
        }
    }

    /**
     * When a video exists, its first entry's thumbnail replaces the photo grid; when none exists,
     * the grid is shown instead. The tap plays that first video.
     */
    private fun initVideo(helper: BaseViewHolder, videoAttachments: List<AttachmentEntity>) {
        val csVideo = helper.getView<ConstraintLayout>(R.id.cs_video)
        val ivThumb = helper.getView<ImageView>(R.id.iv_video_thumb)
        val gridPhotos = helper.getView<GridLayout>(R.id.grid_photos)
        if (videoAttachments.isNotEmpty()) {
            ivThumb.load(videoAttachments[0].url)
            csVideo.visible()
            gridPhotos.gone()
        } else {
            csVideo.gone()
            gridPhotos.visible()
        }
        csVideo.click {
            goPlayVideo(
                videoUri = videoAttachments[0].url,
            )
        }
    }

    private fun initPhotos(
        gridPhotos: GridLayout,
        userEntity: UserEntity,
        attachments: List<AttachmentEntity>
    ) {
        // Clearing first keeps a rebind from appending a second set of images to the grid.
        if (gridPhotos.childCount != 0) {
            gridPhotos.removeAllViews()
        }
        val padding = 16.dp2Px()
        // Each tile is a third of the grid width minus three quarters of the padding. For example,
        // a 900px grid with 32px padding gives 300 − 24 = 276px.
        val width = gridPhotos.width / 3 - (padding * 0.75).toInt()

        attachments.forEachIndexed { index, attachmentEntity ->
            val rowIndex = index + 1
            val layoutParams = LinearLayout.LayoutParams(width, width)
            layoutParams.topMargin = padding
            val view = ImageView(context)
            // Every third photo (indices 2, 5, …) drops its right margin so that it ends its row.
            if (rowIndex % 3 == 0) {
                layoutParams.rightMargin = 0
            } else {
                layoutParams.rightMargin = padding
            }
            view.layoutParams = layoutParams
            view.click {
                previewPhoto(index, userEntity, attachments)
            }
            view.load(attachmentEntity.url)
            gridPhotos.addView(view)
        }
    }

    /**
     * 预览图片
     */
    private fun previewPhoto(
        index: Int,
        userEntity: UserEntity,
        attachments: List<AttachmentEntity>
    ) {
        // The browser receives only the id and url of each attachment.
        val photos = mutableListOf<PhotoEntity>()
        attachments.forEach {
            val entity = PhotoEntity(id = it.id, url = it.url)
            photos.add(entity)
        }
        go("/common/photoBrowser") {
            withString("photos", JsonUtil.toJson(photos))
            // A negative index is clamped to 0.
            withInt("index", if (index < 0) 0 else index)
            withString("user_entity", JsonUtil.toJson(userEntity))
            withBoolean("is_preview", true)
            withString("OPEN_FROM", "open_from_more_info_edit")
        }
    }

    /**
     * Joins place, city, state and country with ", ", skipping a blank place and any empty or
     * "N/A" part. For example, place "", city "Austin", state "TX" and country "N/A" give "Austin,
     * TX".
     */
    private fun getLocationStr(
        place: String,
        city: String = "",
        state: String,
        country: String
    ): String {
        val list = mutableListOf<String>()
        if (place.isNotBlank()) {
            list.add(place)
        }
        if (city.isNotEmpty() && city != "N/A") {
            list.add(city)
        }
        if (state.isNotEmpty() && state != "N/A") {
            list.add(state)
        }
        if (country.isNotEmpty() && country != "N/A") {
            list.add(country)
        }
        return list.joinToString(", ")
    }
}
