/*
 * Binds each help-center post to a list row: avatar, name, an age/gender/location line, a
 * hashtagged expandable body, and like and comment counts. When needHidden() is true, a post gets
 * a placeholder avatar, a grey name, no info line and a name block re-anchored beside the avatar.
 * Taps open the profile, or the detail screen with the post passed as JSON. The more icon opens an
 * edit/delete sheet for the signed-in user's own post and a block/report sheet for anyone else's.
 * Delete, block and report go back to the host through constructor callbacks. Likes change the row
 * at once, then call the server and undo the change if the call fails.
 */
package com.ralrofen.module_center.help

import android.text.TextUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.HelpCenterEntity
import com.ralrofen.common.data.entity.ItemHelpCenterEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.HelpCenterManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.module_center.R

/**
 * Rows use the item_help_center layout. The host supplies the block, report and delete actions, so
 * this adapter only shows the menus that start them.
 */
class HelpCenterAdapter(private val goBlock: (ItemHelpCenterEntity) -> Unit, private val goReport: (ItemHelpCenterEntity) -> Unit, private val deleteHelpCenter: (ItemHelpCenterEntity) -> Unit) : BaseQuickAdapter<ItemHelpCenterEntity, BaseViewHolder>(R.layout.item_help_center) {

    /**
     * These values are compared with item.type to pick the hashtag that prefixes the post body;
     * any other type gets no prefix.
     */
    companion object {
        const val TYPE_ASK_FOR_HELP = 1
        const val TYPE_OFFER_HELP = 2
    }

    /**
     * A recycled holder keeps whatever the last post set, so each view state below is assigned in
     * both branches rather than only when it differs from the layout default.
     */
    override fun convert(holder: BaseViewHolder, item: ItemHelpCenterEntity) {
        val ic_avatar: ImageView = holder.getView(R.id.ic_avatar)
        val tv_username: TextView = holder.getView(R.id.tv_username)
        val ic_gold: ImageView = holder.getView(R.id.ic_gold)
        val ic_verified: ImageView = holder.getView(R.id.ic_verified)
        val ic_certified: ImageView = holder.getView(R.id.ic_certified)
        val ic_more: ImageView = holder.getView(R.id.ic_more)
        val tv_info: TextView = holder.getView(R.id.tv_info)
        val tv_content: ExpandableTextView = holder.getView(R.id.tv_content)
        val iv_like: LikeAnimView = holder.getView(R.id.iv_like)
        val tv_like_count: TextView = holder.getView(R.id.tv_like_count)
        val iv_comment: ImageView = holder.getView(R.id.iv_comment)
        val tv_comment_count: TextView = holder.getView(R.id.tv_comment_count)
        val clInfo: ConstraintLayout = holder.getView(R.id.clInfo)

        // Above a user font scale of 1, the 15f count size is divided by that scale; for example,
        // a scale of 1.5 gives 10f. At 1 or below, the size stays at 15f.
        if (UserManager.getInstance().userSetFontScale > 1f) {
            tv_like_count.textSize = 15f / UserManager.getInstance().userSetFontScale
            tv_comment_count.textSize = 15f / UserManager.getInstance().userSetFontScale
        } else {
            tv_like_count.textSize = 15f
            tv_comment_count.textSize = 15f
        }

        // Hidden posts load a local circular placeholder drawable instead of the user's avatar
        // URL, and the avatar tap passes isHidden so the profile screen knows.
        ic_avatar.load(
            if (item.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else item.avatar,
            "option_circle"
        )

        ic_avatar.click {
            goProfile(
                userId = item.userId,
                pageFrom = "PAGE_FROM_SHOW_OFF_YOUR_PICS",
                isHidden = item.needHidden(),
                context = ic_avatar.context
            )
        }

        // For hidden posts, tv_info is gone, so the name block is centred on the avatar's top and
        // bottom, and bottomToTop is cleared with -1. Otherwise the block sits between the
        // avatar's top and the info line.
        val clInfoParams = clInfo.layoutParams as ConstraintLayout.LayoutParams
        if (item.needHidden()) {
            clInfoParams.topToTop = R.id.ic_avatar
            clInfoParams.bottomToBottom = R.id.ic_avatar
            clInfoParams.bottomToTop = -1
        } else {
            clInfoParams.topToTop = R.id.ic_avatar
            clInfoParams.bottomToTop = R.id.tv_info
        }
        clInfo.layoutParams = clInfoParams

        tv_username.text = item.username
        if (item.needHidden()) {
            tv_username.setTextColor(tv_username.context.color(com.ralrofen.common.R.color.color_888888))
        } else {
            tv_username.setTextColor(tv_username.context.color(com.ralrofen.common.R.color.text_theme))
        }

        if (item.member == 1) {
            ic_gold.gone()
        } else {
            ic_gold.gone()
        }

        if (item.verifiedIncome == 1) {
            ic_certified.gone()
        } else {
            ic_certified.gone()
        }

        if (item.verified == 1) {
            ic_verified.gone()
        } else {
            ic_verified.gone()
        }

        // The choice is made at tap time by comparing the post's userId with the signed-in user.
        // If no user is loaded, the comparison fails and the block/report sheet is shown.
        ic_more.click {
            if (item.userId != UserManager.getInstance().user?.userId) {
                showBottomDialog(item)
            } else {
                showEditBottomDialog(item)
            }
        }

        // The info text is built even for hidden posts but not shown.
        tv_info.text = buildInfo(item)
        if (item.needHidden()) {
            tv_info.gone()
        } else {
            tv_info.visible()
        }

        // For example, type 1 produces the body "#" + the ask-for-help label, a newline, then
        // item.help. An unknown type produces an empty label, so the body is just item.help with
        // no blank first line.
        val labels = when (item.type) {
            TYPE_ASK_FOR_HELP -> {
                "#" + string(com.ralrofen.common.R.string.label_ask_for_help)
            }
            TYPE_OFFER_HELP -> {
                "#" + string(com.ralrofen.common.R.string.label_offer_help)
            }
            else -> {
                ""
            }
        }
        tv_content.setOriginalText(if (!TextUtils.isEmpty(labels)) "$labels\n${item.help}" else item.help)

        // The body and the comment icon both open the same detail route, with the whole item
        // serialized under "Help_center_entity".
        tv_content.click {
            go("/tabAppCenter/help_center_detail") {
                withString("Help_center_entity", JsonUtil.toJson(item))
            }
        }

        // A count of zero is hidden rather than shown as "0".
        tv_like_count.text = item.likeCnt.toString()
        if (item.likeCnt > 0) {
            tv_like_count.visible()
        } else {
            tv_like_count.invisible()
        }
        iv_like.isSelected = item.voted == 1

        // The toggle is optimistic. For example, with likeCnt 3 and not voted, a tap selects the
        // icon, sets voted to 1 and likeCnt to 4, and sends state 1. Tapping again unselects the
        // icon, sets likeCnt back to 3 and sends state 2.
        iv_like.click {
            // Liking is only allowed for verified users
            needVerify(iv_like.context) {
                var state: Int
                iv_like.isSelected = !iv_like.isSelected
                if (iv_like.isSelected) {
                    item.voted = 1
                    item.likeCnt = item.likeCnt + 1
                    state = 1
                } else {
                    item.voted = 0
                    item.likeCnt = item.likeCnt - 1
                    state = 2
                }
                if (item.likeCnt > 0) {
                    tv_like_count.text = item.likeCnt.toString()
                    tv_like_count.visible()
                } else {
                    tv_like_count.invisible()
                }

                // The request starts only after the item and the count view have been updated, so
                // like() can restore both on failure.
                like(state, item)
            }
        }

        tv_comment_count.text = item.commentCnt.toString()
        if (item.commentCnt > 0) {
            tv_comment_count.visible()
        } else {
            tv_comment_count.invisible()
        }
        iv_comment.click {
            go("/tabAppCenter/help_center_detail") {
                withString("Help_center_entity", JsonUtil.toJson(item))
            }
        }
    }


    /**
     * Joins age, the looked-up gender label, city, state and country code with ", ", skipping
     * empty parts. For example, age 25, a gender label, city "NA", state "CA" and country "US"
     * give "25, <gender>, CA, US".
     */
    private fun buildInfo(item: ItemHelpCenterEntity): String {
        val stringBuilder = StringBuilder()
        val gender = TypeConfig.getInstance().typeGender.getValueByKey(item.gender, true)
        stringBuilder.append(item.age)
        if (gender.isNotEmpty()) {
            stringBuilder.append(", ")
            stringBuilder.append(gender)
        }
        // "NA" and "N/A" are treated the same as an empty value.
        if (item.city.isNotEmpty() && item.city != "NA" && item.city != "N/A") {
            stringBuilder.append(", ")
            stringBuilder.append(item.city)
        }
        if (item.stateAbbr.isNotEmpty() && item.stateAbbr != "NA" && item.stateAbbr != "N/A") {
            stringBuilder.append(", ")
            stringBuilder.append(item.stateAbbr)
        }
        if (item.countCode.isNotEmpty() && item.countCode != "NA" && item.countCode != "N/A") {
            stringBuilder.append(", ")
            stringBuilder.append(item.countCode)
        }
        var result = stringBuilder.toString()
        // If the text begins with a comma, that comma and the surrounding whitespace are removed.
        if (result.startsWith(",")) {
            result = result.substring(1).trim()
        }
        return result
    }

    /**
     * The edit screen is filled from the user's help data held by HelpCenterManager, not from this
     * row's item. If that data is null, the screen receives an empty string.
     */
    private fun showEditBottomDialog(item: ItemHelpCenterEntity) {
        val builder = MoreDialog.Builder(context)
        builder.addEditItem {
            go("/user/editMyHelpCenter") {
                val helpCenterContent =
                    (HelpCenterManager.getInstance().userHelpData.value as HelpCenterEntity?)?.help ?: ""
                withString("HELP_CENTER_CONTENT", helpCenterContent)
            }
        }
        // Deleting is left to the host callback, so this adapter does not remove the row itself.
        builder.addDeleteItem { deleteHelpCenter(item) }
        builder.cancelButton().build().show()
    }

    /**
     * Block and report go through the host callbacks instead of the private helpers below.
     */
    private fun showBottomDialog(item: ItemHelpCenterEntity) {
        val builder = MoreDialog.Builder(context)
        builder.addBlockItem {
            goBlock(item)
        }
        builder.addReportItem {
            goReport(item)
        }
        builder.cancelButton().build().show()
    }

    private fun block(item: ItemHelpCenterEntity) {
        val dialog = BlockUserDialog(context, {
            ApiService.api.blockUser(item.userId, it)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(success = { remove(item) }, failure = { }))
        }, onReportClick = {
            goReport(item)
        })
        dialog.show()
    }


    private fun report(item: ItemHelpCenterEntity) {
        go("/setting/report_feedback", this@HelpCenterAdapter.context) {
            withString("userId", item.userId)
        }
    }

    /**
     * On success only voted is confirmed, because likeCnt was already changed when tapped. On
     * failure both voted and likeCnt are reverted by one and the rows are redrawn from them.
     */
    private fun like(state: Int, item: ItemHelpCenterEntity) {
        // The request carries the post owner's userId and state, where 1 means like and 2 means
        // unlike. After a failure, notifyDataSetChanged redraws every row so the restored count
        // and selection are shown.
        ApiService.api.likeHelpCenter(item.userId, state)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(success = {
                item.voted = if (state == 1) 1 else 0
            }, failure = {
                // Roll back the optimistic update
                if (state == 1) {
                    item.voted = 0
                    item.likeCnt = item.likeCnt - 1
                } else {
                    item.voted = 1
                    item.likeCnt = item.likeCnt + 1
                }
                notifyDataSetChanged()
            }))
    }

}
