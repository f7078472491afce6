/*
 * Binds a list of private notes, one row per noted user. Each row shows the user's avatar, name,
 * location line, note text and last-update time, with edit and delete icons. Hidden profiles get a
 * hidden-circle avatar, a grey name and no location line. Edit and delete taps go to callbacks
 * that the owner sets through the setters; until a callback is set, the tap does nothing. Tapping
 * the avatar, name or location opens that user's profile.
 */
package com.ralrofen.setting.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.PrivateNoteEntity
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.setting.R
import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.R as LibsR

class PrivateNoteAdapter :
    BaseQuickAdapter<PrivateNoteEntity, BaseViewHolder>(R.layout.item_private_note) {
    private var onEditClick: ((PrivateNoteEntity) -> Unit)? = null
    private var onDeleteClick: ((userId: String) -> Unit)? = null

    fun setEditClick(onEditClick: (PrivateNoteEntity) -> Unit) {
        this.onEditClick = onEditClick
    }

    fun setDeleteClick(onDeleteClick: (userId: String) -> Unit) {
        this.onDeleteClick = onDeleteClick
    }

    override fun convert(holder: BaseViewHolder, item: PrivateNoteEntity) {
        val ivAvatar = holder.getView<ImageView>(R.id.iv_avatar)
        val tvUsername = holder.getView<TextView>(R.id.tv_username)
        val tvLocation = holder.getView<TextView>(R.id.tv_location)
        val tvNoteContent = holder.getView<TextView>(R.id.tv_note_content)
        val tvUpdateTime = holder.getView<TextView>(R.id.tv_update_time)
        val ivEdit = holder.getView<ImageView>(R.id.iv_edit)
        val ivDelete = holder.getView<ImageView>(R.id.iv_delete)
        // Both the placeholder and the fallback image use default_avatar while the image loads or
        // if loading fails.
        ivAvatar.load(
            when {
                item.isHideProfile -> {
                    CommonR.drawable.hidden_circle
                }
                else -> {
                    // The generic gender avatar is replaced by its alternative image
                    if (item.avatar != "https://pic.app.example/avatar/gender.png") {
                        item.avatar
                    } else {
                        "https://pic.app.example/avatar/gender1.png"
                    }
                }
            },
            "option_circle",
            holderRes = CommonR.drawable.default_avatar,
            defaultRes = CommonR.drawable.default_avatar
        )
        tvUsername.text = item.username

        // The color is set in both branches because rows are recycled and would otherwise keep the
        // previous item's color.
        if (item.isHideProfile) {
            tvUsername.setTextColor(tvUsername.color(CommonR.color.color_888888))
        } else {
            tvUsername.setTextColor(tvUsername.color(LibsR.color.text_theme))
        }

        tvNoteContent.text = StringUtils.deleteSugar(item.note).replaceBlankLeaveOne("\t")

        // created is in seconds; it is widened to Long before the multiplication by 1000, so
        // 1700000000 becomes 1700000000000 ms without Int overflow.
        tvUpdateTime.text =
            string(R.string.last_updated, DateUtils.getSimpleDate(item.created.toLong() * 1000))
        tvUpdateTime.keepOriginTextSize(15f)


        val location = UserHelper.getAddress2Age2Gender(
            LocationEntity(
                city = item.location.city,
                state = item.location.stateAbbr ?: item.state,
                country = item.location.country,
                countCode = item.location.countCode,
                countAbbr = item.location.countAbbr
            ).toDotAddress(), item.age, item.genderId.toInt()
        )
        tvLocation.text = location
        // The location text is still computed for hidden profiles; only its visibility depends on
        // the flag.
        tvLocation.visible(!item.isHideProfile)

        clicks(listOf(ivAvatar, tvUsername, tvLocation)) {
            // isHidden is passed so the profile screen knows the target is hidden.
            goProfile(userId = item.userId, pageFrom = "Moments", context = context,
                isHidden = item.isHideProfile
            )
        }
        ivEdit.click {
            onEditClick?.invoke(item)
        }

        ivDelete.click {
            // Only the user id is passed, so the callback identifies the note by its user.
            onDeleteClick?.invoke(item.userId)
        }
    }
}
