/*
 * Binds timeline entries into list rows showing avatar, name, age, gender and location, expandable
 * content, like state and count, and comment count. A full bind wires every click, and a payload
 * bind only refreshes the like icon and count. Block, report, delete and detail navigation are
 * handed back to the host through the constructor callbacks. The more-menu offers different
 * actions depending on whether the entry belongs to the signed-in user.
 */
package com.ralrofen.module_center.morestory

import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.view.UserCertifiedIconLayout
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R as ModuleR
import com.ralrofen.moment.likeMoment
import com.ralrofen.libs.utils.json.JsonUtil

/**
 * The host supplies all four callbacks; goDetail gets false for a plain row tap and true when the
 * comment icon or count is tapped.
 */
class MoreExperienceAdapter(
    private val goBlock: (TimeLineEntity) -> Unit,
    private val goReport: (TimeLineEntity) -> Unit,
    private val delete: (TimeLineEntity) -> Unit,
    private val goDetail: (TimeLineEntity, Boolean) -> Unit
) : BaseQuickAdapter<TimeLineEntity, BaseViewHolder>(ModuleR.layout.item_more_experience_list){

    private var onLikeCallback: (() -> Unit)? = null

    fun setOnVoteCallback() {
        onLikeCallback = onLikeCallback
    }

    /**
     * Partial refresh: the first payload is read as an Int, where 1 marks liked and increments
     * likedCnt and any other value decrements it. For example, a count of 3 with payload 1 becomes
     * 4, and with payload 0 becomes 2. The count is shown raw here, not through formatter as in
     * the full bind.
     */
    override fun convert(
        holder: BaseViewHolder,
        item: TimeLineEntity,
        payloads: List<Any>
    ) {
        super.convert(holder, item, payloads)
        val ivLike = holder.getView<LikeAnimView>(ModuleR.id.iv_like)
        val tvLikeCnt = holder.getView<TextView>(ModuleR.id.likeCnt)
        ivLike.isSelected = payloads[0].let { it as Int } == 1
        if(payloads[0] == 1) {
            item.likedCnt++
        } else {
            item.likedCnt--
        }
        item.liked = payloads[0] as Int
        tvLikeCnt.visible(item.likedCnt > 0)
        tvLikeCnt.text = "${item.likedCnt}"
    }

    override fun convert(holder: BaseViewHolder, item: TimeLineEntity) {
        val ivLike = holder.getView<LikeAnimView>(ModuleR.id.iv_like)
        val tvLikeCnt = holder.getView<TextView>(ModuleR.id.likeCnt)

        val certifiedIcon = holder.getView<UserCertifiedIconLayout>(ModuleR.id.certified_icon)
        // Hidden entries also get the default avatar, a grey name and a name centred on the avatar
        // further down.
        if (item.needHidden()) {
            certifiedIcon.gone()
        } else {
            initIcons(item, certifiedIcon)
        }

        ivLike.isSelected = item.liked == 1
        tvLikeCnt.visible(item.likedCnt > 0)
        tvLikeCnt.text = item.likedCnt.formatter()

        // Both branches toggle through likeMoment with the negated liked flag and then redraw from
        // the item's updated fields; the branch for other users' entries passes a second
        // needVerify check.
        ivLike.click {
            context.needVerify {
                if (item.userId == UserManager.getInstance().getUser()?.userId) {
                    // It's your own moment
                    item.likeMoment(!(item.liked == 1))
                    ivLike.isSelected = item.liked == 1
                    tvLikeCnt.visible(item.likedCnt > 0)
                    tvLikeCnt.text = item.likedCnt.formatter()
                } else {
                    context.needVerify {
                        // See others moment
                        item.likeMoment(!(item.liked == 1))
                        ivLike.isSelected = item.liked == 1
                        tvLikeCnt.visible(item.likedCnt > 0)
                        tvLikeCnt.text = item.likedCnt.formatter()
                    }
                }
            }
        }

        holder.itemView.click {
            goDetail(item, false)
        }
        val tvInfo = holder.getView<TextView>(ModuleR.id.tv_info)
        // The location fields are collapsed into one address string, which the existing comment
        // below joins to the age and gender text.
        val address = LocationEntity(city = item.city, stateAbbr = item.stateAbbr, state = item.state,
            country = item.country, countCode = item.countCode).toDotAddress()
        val info = buildInfo(item)
        // The address follows the info text, which carries its own trailing separator when a
        // gender is known; otherwise a separator is inserted before a non-empty address.
        tvInfo.text = if (address.isNullOrEmpty() || info.endsWith(", ")) info + address else "$info, $address"

        // Taps on the info line and the name are forwarded to the avatar, so all three open the
        // same profile.
        tvInfo.click {
            holder.getView<ImageView>(ModuleR.id.iv_avatar).performClick()
        }
        holder.getView<ImageView>(ModuleR.id.iv_avatar).load(
            if (item.needHidden()) R.drawable.default_avatar else item.avatar,
            "option_circle"
        )
        holder.getView<ImageView>(ModuleR.id.iv_avatar).click {
            goProfile(userId = item.userId, pageFrom = "")
        }
        val tvUserName = holder.getView<TextView>(ModuleR.id.tv_username)
        tvUserName.text = item.username
        if(item.needHidden()){
            tvUserName.setTextColor(tvUserName.context.color(R.color.color_888888))
        }else{
            tvUserName.setTextColor(tvUserName.context.color(R.color.text_theme))
        }

        tvUserName.click {
            holder.getView<ImageView>(ModuleR.id.iv_avatar).performClick()
        }
        // With the bottom constraint also tied to the avatar, the hidden-user name centres
        // vertically beside it. Otherwise only the top is tied, leaving room below for the
        // certification icons.
        val layoutParamsUsername = tvUserName.layoutParams as ConstraintLayout.LayoutParams
        if (item.needHidden()) {
            layoutParamsUsername.topToTop = ModuleR.id.iv_avatar
            layoutParamsUsername.bottomToBottom = ModuleR.id.iv_avatar
        } else {
            layoutParamsUsername.topToTop = ModuleR.id.iv_avatar
            layoutParamsUsername.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
        }
        // Reassigning the params is what makes the view apply the changed constraints.
        tvUserName.layoutParams = layoutParamsUsername

        holder.getView<ExpandableTextView>(ModuleR.id.tv_content)
            .setOriginalText(StringUtils.deleteSugar(item.timelineDes))
        holder.getView<ImageView>(ModuleR.id.ic_more).click {
            showBottomDialog(item)
        }
        val ivComment  = holder.getView<ImageView>(ModuleR.id.ic_comment)
        val tvComment =  holder.getView<TextView>(ModuleR.id.tv_comment_count)
        // A zero count leaves the label empty, so only the icon is shown.
        if (item.commentsCount > 0){
            tvComment.text = "${item.commentsCount}"
        }else{
            tvComment.text = ""
        }
        // Sizes are divided by the app font scale when it is above 1, which keeps the counters
        // from growing. For example, a scale of 1.5 gives 15 / 1.5 = 10f. At 1 or below, a fixed
        // 15f is used.
        if(UserManager.getInstance().getUserSetFontScale() > 1f){
            tvLikeCnt.textSize = 15f/ UserManager.getInstance().getUserSetFontScale()
            tvComment.textSize = 15f/ UserManager.getInstance().getUserSetFontScale()
        }else{
            tvLikeCnt.textSize = 15f
            tvComment.textSize = 15f
        }
        listOf(ivComment, tvComment).clicks {
            goDetail(item, true)
        }
    }

    /**
     * Entries by other users get block and report actions, entries by the signed-in user get
     * delete, and a cancel button is always added.
     */
    private fun showBottomDialog(item: TimeLineEntity) {
        MoreDialog.Builder(context).apply {
            if (!(item.userId == UserManager.getInstance().getUser()?.userId)) {
                addBlockItem {
                    goBlock(item)
                }
                addReportItem {
                    goReport(item)
                }
            } else {
                addDeleteItem {
                    delete(item)
                }
            }
            cancelButton()
        }.build().show()
    }

    /**
     * Yields the age alone, or the age followed by ", gender, " when the gender lookup returns
     * text. For example, age 28 with gender text "Female" gives "28, Female, ". The trailing
     * separator lets the caller append the address directly, while a bare "28" gets ", " added
     * before a non-empty address.
     */
    private fun buildInfo(d: TimeLineEntity): String {
        val build = StringBuilder()
        val gender = TypeConfig.getInstance().typeGender.getValueByKey(d.gender, true)
        build.append("${d.age}")

        if (gender.isNotEmpty()) {
            build
                .append(", ")
                .append(gender)
                .append(", ")
        }
        return build.toString()
    }

    /**
     * The icon layout takes a UserEntity, so the member, verified and gender fields are copied
     * from the timeline entry into a fresh one.
     */
    private fun initIcons(user: TimeLineEntity, iconLayout: UserCertifiedIconLayout) {
        val userEntity = UserEntity().apply {
            member = user.member
            verified = user.verified
            gender = user.gender
        }
        iconLayout.setUser(userEntity)
    }

    /**
     * Each attachment URL becomes a PhotoEntity, and the list and user are serialized to JSON
     * extras for the photo browser route. A negative start index is clamped to 0.
     */
    private fun previewPhoto(index: Int, user: UserEntity, attachments: List<AttachmentEntity>) {
        val photos = arrayListOf<PhotoEntity>()
        attachments.forEach {
            photos.add(PhotoEntity(url = it.url))
        }
        go("/common/photoBrowser") {
            withString("photos", JsonUtil.toJson(photos))
            withInt("index", if (index < 0) 0 else index)
            withString("user_entity", JsonUtil.toJson(user))
            withBoolean("is_preview", true)
        }
    }
}
