/*
 * Binds companion event cards in a RecyclerView list. Each convert call fills one recycled row
 * from a CompanionEntity: author header, title, type, places, times, details, comment and like
 * counts, the action button and, behind a resource flag, an attendee strip. Taps are not handled
 * here but forwarded to the constructor callbacks, except likes, which go through likeAction to
 * the API and an event bus post. The flag fun_event_logic_optimization chooses between
 * setButtonStatus, driven by buttonStatus, and older rules built from feedType, isSelf, isExpired,
 * status and isAsked. Since rows are reused, every visibility, color, size, listener and nested
 * adapter is set again on each bind.
 */
package com.ralrofen.moment.ui.companion

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.CompanionEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.LikeTimeLineBlogEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.support2AppName
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.addSymbol
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.moment.R

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Binds one companion event card. The click callbacks are supplied by the host screen, feedType
 * picks the button rules of the older logic.
 */
class CompanionAdapter(
    private val clickDelete: (CompanionEntity) -> Unit,
    private val clickJoin: (CompanionEntity) -> Unit,
    private val clickBlock: (CompanionEntity) -> Unit,
    private val clickReport: (CompanionEntity) -> Unit,
    private val clickInvite: (CompanionEntity) -> Unit,
    private val clickAcceptInvite: (CompanionEntity) -> Unit,
    private val feedType: Int,
    private val isPosts:Boolean = false,
    private val clickShowUserDialog: (CompanionEntity) -> Unit = {}
) : BaseQuickAdapter<CompanionEntity, BaseViewHolder>(R.layout.item_companion) {
    // Fills one row. The photo pager is set up first. Later steps set the same views on every
    // path, so nothing from the item the row showed before is left on screen.
    override fun convert(holder: BaseViewHolder, item: CompanionEntity) {
        val tvName = holder.getView<TextView>(R.id.tv_name)
        val tvLocation = holder.getView<TextView>(R.id.tv_location)
        val ivAvatar = holder.getView<ImageView>(R.id.iv_avatar)
        val ibMore = holder.getView<ImageButton>(R.id.ib_more)
        val tvContent = holder.getView<ExpandableTextView>(R.id.tv_content)
        val requestJoin = holder.getView<LinearLayout>(R.id.ll_requestJoin)
        val requestJoinText = holder.getView<TextView>(R.id.requestJoin)
        val tvSizeTip = holder.getView<TextView>(R.id.sizeTip)
        val tvEventSize = holder.getView<TextView>(R.id.eventSize)
        val tvLocationDetail = holder.getView<TextView>(R.id.location_detail)
        val ivTimeStart = holder.getView<ImageView>(R.id.iv_time_start)
        val ivTimeEnd = holder.getView<ImageView>(R.id.iv_time_end)
        // This may return early and hide the pager, but convert goes on binding the rest of the
        // card either way.
        initPhotosRecycler(holder,item)
        // A hidden item gets the hidden drawable in place of avatarThumb. default_avatar is both
        // the placeholder and the error image, so a missing or failed thumbnail still shows an
        // avatar.
        ivAvatar.load(
            if (item.needHidden()) {
                com.ralrofen.common.R.drawable.hidden_circle
            } else {
                item.avatarThumb
            },
            "option_circle", holderRes = com.ralrofen.common.R.drawable.default_avatar, error = com.ralrofen.common.R.drawable.default_avatar
        )
        // Both branches set a color, so a hidden item's grey never stays on a reused row that
        // later shows a visible author.
        if (item.needHidden()){
            tvName.setTextColor(context.color(com.ralrofen.common.R.color.color_888888))
        } else {
            tvName.setTextColor(context.color(com.ralrofen.common.R.color.text_theme))
        }
        // For a visible author the subtitle joins age, the gender label and, only when not empty,
        // the dotted location. For example age 25, gender label F and no location give "25, F".
        tvLocation.text = if (item.needHidden()){
            string(com.ralrofen.common.R.string.label_hidden_small)
        } else {

            val age = item.age.toString()
            val sex = TypeConfig.instance.typeGender.getValueByKey(item.gender, true)
            val address = item.location?.toDotAddress() ?: ""
            mutableListOf(age, sex).apply { if (address.isNotEmpty()) add(address) }.joinToString(", ")
        }
        // The name is cleaned by deleteSugar and support2AppName, then upper-cased only when the
        // username_need_cap resource is true for this view's resources.
        val name = StringUtils.deleteSugar(item.username).support2AppName()
        tvName.text =
            if (tvName.boolean(com.ralrofen.common.R.bool.username_need_cap)) name.uppercase() else name
        // Runs of blank text are left as one newline before addSymbol is applied to the title.
        holder.getView<TextView>(R.id.title).text = StringUtils.deleteSugar(item.title).replaceBlankLeaveOne("\n").addSymbol()
        // The listener is set again on each bind, so the dialog always acts on the item the row
        // shows now.
        ibMore.click { showBottomDialog(item, ibMore.context) }
        // A tap on the author opens the author's profile.
        listOf(tvName, tvLocation, ivAvatar).clicks(CompanionProfileClick(item, this))
        val eventType = holder.getView<TextView>(R.id.eventType)
        // Any type other than 100 takes descr from the first entry in companionTypeList whose id
        // equals the type as text. With no match the value is null, and the label shows empty.
        val eventTypeValue = if(item.type.toString() != "100"){
            val oldEventType = CompanionTypeManager.instance.companionTypeList.firstOrNull{
                it.id == item.type.toString()
            }?.descr
            oldEventType
        }else{
            // Type 100: use the custom description, falling back to the type list when it is empty
            (item.otherEventDesc?.let{
                if (it.isNotEmpty()) {
                    it
                } else {
                    val oldEventType = CompanionTypeManager.instance.companionTypeList.firstOrNull{
                        it.id == item.type.toString()
                    }?.descr
                    oldEventType
                }
            })

        }
        eventType.text =  eventTypeValue
        val tvDestination = holder.getView<TextView>(R.id.destination)
        // A null destination gives null text, which leaves the view empty.
        tvDestination.text = item.destination?.toDotAddress()
        // Null, empty and whitespace-only details all hide the row. Otherwise the trimmed text,
        // with blank runs cut to one newline, is shown.
        if (item.detailLocation != null ){
            if (item.detailLocation?.trim().isNullOrEmpty()) {
                tvLocationDetail.gone()
            } else {
                tvLocationDetail.text = item.detailLocation!!.trim().replaceBlankLeaveOne("\n").toString()
                tvLocationDetail.visible()
            }
        } else {
            tvLocationDetail.gone()
        }
        val tvStartTime = holder.getView<TextView>(R.id.startTime)
        // The times are in seconds and Date takes milliseconds, e.g. 1355000000 becomes
        // 1355000000000. The date is formatted in the zone the item's abbreviation names, the one
        // it is labeled with, or in the device's default zone when the abbreviation names none.
        tvStartTime.text = "${formatTime(Date(item.departureTime * 1000), "MMM dd, yyyy h:mm aa", item.timeZone)} ${item.timezoneAbbr}"
        val tvEndTime = holder.getView<TextView>(R.id.endTime)
        // The end time goes through the same seconds-to-milliseconds step, format and zone as the
        // start time.
        val endDate = Date(item.expectedTime * 1000)
        holder.getView<TextView>(R.id.endTime).text = "${formatTime(endDate, "MMM dd, yyyy h:mm aa", item.timeZone)} ${item.timezoneAbbr}"

        // The mask is hidden on every bind, so a reused row never shows it.
        holder.getView<View>(R.id.mask).gone()
        // With the flag on, setButtonStatus takes over the button. With it off, the rules below
        // apply.
        if (boolean(com.ralrofen.common.R.bool.fun_event_logic_optimization)){
            setButtonStatus(holder,item)
        }else {
            // In the isSelfFeed feed only the author's own unexpired events get a button (Invite
            // Others).
            // Other people's events never show a join button.
            if (feedType == CompanionFragment.isSelfFeed){
                // In this feed, only the author's own events can show a button.
                if (item.isSelf){
                    // 没过期
                    if (!item.isExpired){
                        //有邀请的按钮
                        requestJoin.visible(true)
                        requestJoinText.text = "Invite Others"
                        // Only status 1 allows inviting. Any other status shows the disabled
                        // style, and a tap does nothing.
                        if (item.status == 1){
                            requestJoin.background = context.drawable(com.ralrofen.common.R.drawable.shape_request_companion_btn)
                            requestJoinText.setTextColor(context.color(com.ralrofen.common.R.color.text_theme))
                            requestJoin.click {clickInvite(item)}
                        }else{
                            requestJoin.background = context.drawable(com.ralrofen.common.R.drawable.shape_requestion_companion_btn_disable)
                            requestJoinText.setTextColor(context.color(com.ralrofen.common.R.color.color_888888))
                            requestJoin.click(DisabledJoinButtonClick)
                        }
                    } else {//完全过期
                        requestJoin.gone()
                    }
                }else {
                    requestJoin.gone()
                }
            }else {
                // The author's own events get the same Invite Others rules as in the branch above.
                // feedType only changes what other users' events show.
                if (item.isSelf){
                    if (!item.isExpired){ // 没过期
                        requestJoin.visible(true)
                        requestJoinText.text = "Invite Others"
                        if (item.status == 1){
                            requestJoin.background = context.drawable(com.ralrofen.common.R.drawable.shape_request_companion_btn)
                            requestJoinText.setTextColor(context.color(com.ralrofen.common.R.color.text_theme))
                            requestJoin.click {clickInvite(item)}
                        }else{
                            requestJoin.background = context.drawable(com.ralrofen.common.R.drawable.shape_requestion_companion_btn_disable)
                            requestJoinText.setTextColor(context.color(com.ralrofen.common.R.color.color_888888))
                            requestJoin.click(DisabledJoinButtonClick)
                        }
                    }else {
                        requestJoin.gone()
                    }
                }else {
                    // An expired event by someone else shows no button in this feed.
                    if (item.isExpired){  //其他人实践已经结束
                        requestJoin.gone()
                    }else { //其他人实践没结束
                        requestJoin.visible()
                        // A non-zero isAsked means a request was already sent, so the button is
                        // greyed and a tap does nothing.
                        if (item.isAsked != 0) {
                            requestJoin.background = context.drawable(
                                com.ralrofen.common.R.drawable.shape_requestion_companion_btn_disable)
                            requestJoinText.setTextColor(
                                context.color(
                                    com.ralrofen.common.R.color.color_888888))
                            requestJoinText.text = "Requested"
                            requestJoin.click(DisabledJoinButtonClick)
                        } else {
                            requestJoin.background = context.drawable(
                                com.ralrofen.common.R.drawable.shape_request_companion_btn)
                            requestJoinText.setTextColor(
                                context.color(
                                    com.ralrofen.common.R.color.text_theme))
                            requestJoinText.text =
                                string(com.ralrofen.common.R.string.request_to_attend)
                            requestJoin.click {
                                clickJoin.invoke(item)
                            }
                        }
                    }
                }
            }
        }

        // The text colors are set after the button, and on every bind, so an expired event's grey
        // never stays on a reused row that now shows a live event.
        expiredUi(holder, item)
        // Collapse runs of blank lines before showing the details
        tvContent.setOriginalText("Details：" + StringUtils.deleteSugar(Regex("(\\r?\\n(\\s*\\r?\\n)+)").replace(item.describe, "\r\n\n").replace("&amp;", "&")))
        initComment(holder, item)
        initLike(holder, item)
        val typeTip=holder.getView<TextView>(R.id.typeTip)
        val locationTip=holder.getView<TextView>(R.id.locationTip)
        val timeTip = holder.getView<TextView>(R.id.timeTip)
        //字体变大 --start
        if (UserManager.instance.userSetFontScale > 1.3f){
            typeTip.textSize = 12f
            eventType.textSize = 12f
            locationTip.textSize = 12f
            tvLocationDetail.textSize = 12f
            tvSizeTip.textSize = 12f
            tvEventSize.textSize = 12f
            tvDestination.textSize = 12f
            timeTip.textSize = 12f
            tvStartTime.textSize = 11f
            tvEndTime.textSize = 11f
        }else{
            typeTip.textSize = 15f
            eventType.textSize = 15f
            locationTip.textSize = 15f
            tvLocationDetail.textSize = 15f
            tvSizeTip.textSize = 15f
            tvEventSize.textSize = 15f
            tvDestination.textSize = 15f
            timeTip.textSize = 15f
            tvStartTime.textSize = 15f
            tvEndTime.textSize = 15f
        }
        // The time icons are hidden and the attendee strip is shown only with the optimized logic
        // on.
        if (boolean(com.ralrofen.common.R.bool.fun_event_logic_optimization)){
            ivTimeStart.gone()
            ivTimeEnd.gone()
            val tvNums = holder.getView<TextView>(R.id.tv_attendees_number)
            val rvAttendees = holder.getView<RecyclerView>(R.id.rv_attendees)

            rvAttendees.visible()
            tvNums.visible()
            // The count comes from attendeesNum, not from the size of the attendees list, so it
            // can be larger than the number of covers shown.
            tvNums.text = string(R.string.label_attendees_number,item.attendeesNum)
            // The adapter and count listener are cleared before the null check, so an item with
            // null attendees shows an empty strip and an inert count, not the previous item's.
            rvAttendees.adapter = null
            tvNums.setOnClickListener(null)

            item.attendees?.let {
                // At most four covers are shown. Six attendees give the first four.
                val newList = if(it.size > 4){
                    it.take(4)
                }else{
                    it
                }
                val companionAttendeesCoverAdapter = CompanionAttendeesCoverAdapter().apply {
                    setList(newList)
                    // A tap on any cover, or on the count, opens the same user dialog for the
                    // whole event, whatever the position.
                    setOnItemClickListener { _, _, _ ->
                        clickShowUserDialog.invoke(item)
                    }
                }

                tvNums.click {
                    clickShowUserDialog.invoke(item)
                }

                rvAttendees.adapter = companionAttendeesCoverAdapter
                val linearLayoutManager = LinearLayoutManager(rvAttendees.context,LinearLayoutManager.HORIZONTAL,false).apply {
                    // stackFromEnd lays the covers out from the end of the strip.
                    stackFromEnd = true
                }
                rvAttendees.layoutManager = linearLayoutManager
                // Only the decoration at index 0 is removed before a new one is added. This keeps
                // rebinding from piling up spacing, assuming nothing else adds decorations to this
                // list.
                if (rvAttendees.getItemDecorationCount()>0) {
                    rvAttendees.removeItemDecorationAt(0)
                }
                rvAttendees.addItemDecoration(AttendeesSpacing(newList))
            }
        }

    }

    // This is the button logic used with the optimized flag. An expired event hides the button.
    // Otherwise buttonStatus picks the label, style and action, and the attending icon shows only
    // for status 2.
    private fun setButtonStatus(holder: BaseViewHolder, item: CompanionEntity){
        val tvRequestJoin = holder.getView<TextView>(R.id.requestJoin)
        val ivAttending = holder.getView<ImageView>(R.id.iv_attending)
        val requestJoin = holder.getView<LinearLayout>(R.id.ll_requestJoin)
        if (!item.isExpired){
            requestJoin.visible()

            when(item.buttonStatus){
                0 -> {// 0.直接参加
                    ivAttending.gone()
                    // Both labels use the same enabled style and the same clickJoin callback. Only
                    // the wording changes with anyoneCanAttend.
                    if (item.anyoneCanAttend == 1) {
                        requestJoin.background = context.drawable(com.ralrofen.common.R.drawable.shape_request_companion_btn)
                        tvRequestJoin.setTextColor(context.color(com.ralrofen.common.R.color.text_theme))
                        tvRequestJoin.setText(string(com.ralrofen.common.R.string.label_attend))
                    } else {
                        requestJoin.background = context.drawable(com.ralrofen.common.R.drawable.shape_request_companion_btn)
                        tvRequestJoin.setTextColor(context.color(com.ralrofen.common.R.color.text_theme))
                        tvRequestJoin.setText(string(com.ralrofen.common.R.string.request_to_attend))
                    }
                    requestJoin.click { clickJoin.invoke(item) }

                }
                1 -> {// 1.邀请
                    ivAttending.gone()
                    tvRequestJoin.setText(string(com.ralrofen.common.R.string.label_invite))
                    // Inviting is enabled only for status 1. Other statuses get the grey style and
                    // the no-op listener.
                    if (item.status == 1){
                        requestJoin.background = context.drawable(com.ralrofen.common.R.drawable.shape_request_companion_btn)
                        tvRequestJoin.setTextColor(context.color(com.ralrofen.common.R.color.text_theme))
                        requestJoin.click { clickInvite.invoke(item) }
                    }else{
                        requestJoin.background = context.drawable(com.ralrofen.common.R.drawable.shape_requestion_companion_btn_disable)
                        tvRequestJoin.setTextColor(context.color(com.ralrofen.common.R.color.color_888888))
                        requestJoin.click(DisabledJoinButtonClick)
                    }
                }
                2 -> {// 2.attending
                    ivAttending.visible()
                    requestJoin.background = context.drawable(com.ralrofen.common.R.drawable.shape_requestion_companion_btn_disable)
                    tvRequestJoin.setTextColor(context.color(com.ralrofen.common.R.color.color_888888))
                    tvRequestJoin.setText(string(com.ralrofen.common.R.string.label_attending))
                    // Status 2 and status 3 remove the listener outright, where other disabled
                    // states here use DisabledJoinButtonClick.
                    requestJoin.setOnClickListener(null)
                }
                3 -> {// 3.requested
                    ivAttending.gone()
                    requestJoin.background = context.drawable(com.ralrofen.common.R.drawable.shape_requestion_companion_btn_disable)
                    tvRequestJoin.setTextColor(context.color(com.ralrofen.common.R.color.color_888888))
                    tvRequestJoin.setText(string(com.ralrofen.common.R.string.label_requested))
                    requestJoin.setOnClickListener(null)
                }
                4 -> {//4.Accept invite
                    ivAttending.gone()
                    requestJoin.background = context.drawable(com.ralrofen.common.R.drawable.shape_request_companion_btn)
                    tvRequestJoin.setTextColor(context.color(com.ralrofen.common.R.color.text_theme))
                    tvRequestJoin.setText(string(com.ralrofen.common.R.string.label_accept_invite))
                    // Accepting an invite has its own callback, separate from clickJoin.
                    requestJoin.click { clickAcceptInvite.invoke(item) }
                }
            }

        }else{
            requestJoin.gone()
        }

    }

    // eg: "Dec 07, 2012"
    private fun formatDate(date: Date): String = SimpleDateFormat("MMM dd, yyyy", Locale.US).format(date)
    // Lower-cases the formatted text and capitalizes its first letter, eg: "Dec 07, 2012 10:10 am"
    private fun formatTime(date: Date, timeFormat: String, zone: TimeZone): String =
        SimpleDateFormat(timeFormat, Locale.US).apply { timeZone = zone }.format(date).lowercase(Locale.ROOT).replaceFirstChar {
            // Lower-casing with Locale.ROOT keeps the result the same on every device language.
            // Only the first character is then title-cased, so "dec 07, 2012 10:10 am" becomes
            // "Dec 07, 2012 10:10 am" and the rest stays lower case.
            if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString()
        }

    private fun showBottomDialog(item: CompanionEntity, context: Context) {
        // Ownership is decided by comparing user ids, not by item.isSelf.
        val isSelf = item.userId == UserManager.instance.user?.userId
        val builder = MoreDialog.Builder(context)
        // The builder returned by the last add call is the one cancelButton and build are called
        // on, so the chosen items stay on the sheet. The owner gets Delete, everyone else gets
        // Block and Report.
        val dialogBuilder = if (isSelf) {
            builder.addDeleteItem { clickDelete.invoke(item) }
        } else {
            builder.addBlockItem { clickBlock.invoke(item) }
            builder.addReportItem { clickReport.invoke(item) }
        }
        dialogBuilder.cancelButton()
            .build()
            .show()
    }

    private fun initPhotosRecycler(holder: BaseViewHolder, item: CompanionEntity) {
        // recycler
        val rv = holder.getView<RecyclerView>(R.id.photos)
        val tvPhotoNum = holder.getView<TextView>(R.id.photo_num)
        tvPhotoNum.gone()
        // The pager is hidden only when there is no background URL and attachments is an empty
        // list. A null attachments list fails this test and falls through to an empty pager.
        if ((item.backGroundUrl.isNullOrEmpty()) && item.attachments?.isEmpty() == true) {
            rv.gone()
            return
        }
        rv.visible()
        rv.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // PagerSnapHelper refuses to attach to a RecyclerView that already has a fling listener. A
        // reused row still has the one from its last bind, so it is cleared first.
        rv.onFlingListener = null
        val snapHelper = PagerSnapHelper()  //实现轮播图效果
        snapHelper.attachToRecyclerView(rv)

        val pAdapter = CompanionItemPicturePagerAdapter()
        // A background URL wins over attachments and shows as a single page. Otherwise each
        // attachment URL becomes a page, in attachment order.
        if (item.backGroundUrl.isNullOrEmpty()) {
            val list = mutableListOf<String>()
            item.attachments?.forEach {
                list.add(it.url)
            }
            pAdapter.setList(list)
        } else {
            pAdapter.setList(mutableListOf(item.backGroundUrl ?: ""))
        }
        // infoList is built from the same source and in the same order as the pages, so position
        // indexes the tapped photo.
        pAdapter.setOnItemClickListener { _, _, position ->
            val infoList =
                if (item.backGroundUrl.isNullOrEmpty()) {
                    // The cast below needs infoList to be an ArrayList at run time. Any other List
                    // type throws ClassCastException when the photo is tapped.
                    item.attachments ?: mutableListOf()
                } else
                    mutableListOf(PhotoEntity(url = item.backGroundUrl ?: ""))
            val user = UserManager.instance.user
            // The browser gets only the current user's id, or an empty id when nobody is signed
            // in.
            val browserInfo = UserEntity(userId = user?.userId ?: "")
            val photoBrowserRoute = CompanionPhotosParam(
                infoList as ArrayList<PhotoEntity>,
                position,
                browserInfo,
                item = item
            )
            // The photos, start position, viewer and event are passed to the common photo browser
            // route.
            go("/common/photoBrowser", param = photoBrowserRoute)
        }
        rv.adapter = pAdapter
    }

    /**
     *  metrics item 评论
     */
    private fun initComment(holder: BaseViewHolder, item: CompanionEntity) {
        val tvCommentCount = holder.getView<TextView>(R.id.tv_comment_count)
        val ivMessage = holder.getView<ImageView>(R.id.iv_message)

        // A count of zero or less shows blank text, not "0".
        if (item.commentsCnt > 0) {
            tvCommentCount.text = "${item.commentsCnt}"
        } else {
            tvCommentCount.text = ""
        }
        // A tap on either the icon or the count goes to the same CompanionCommentClick for this
        // item.
        listOf(tvCommentCount, ivMessage).clicks(CompanionCommentClick(item))
        // Above scale 1 the size is divided by the scale, e.g. 1.5 gives 15 / 1.5 = 10. At or
        // below 1 it stays 15.
        if (UserManager.instance.userSetFontScale > 1f){
            tvCommentCount.textSize = 15 / UserManager.instance.userSetFontScale
        }else{
            tvCommentCount.textSize = 15f
        }
    }

    /**
     * metrics item 点赞相关
     */
    private fun initLike(holder: BaseViewHolder, item: CompanionEntity) {
        val likeBtn = holder.getView<LikeAnimView>(R.id.iv_heart)
        val tvLikeCount = holder.getView<TextView>(R.id.tv_like_count)
        // Any non-zero liked value marks the heart as selected.
        likeBtn.isSelected = item.liked != 0
        if (item.likedCnt > 0) {
            tvLikeCount.text = "${item.likedCnt}"
            tvLikeCount.visible()
        } else {
            // Invisible rather than gone, so the count's space is kept when there are no likes.
            tvLikeCount.invisible()
        }
        // Each tap is passed through needVerify before CompanionLikeClick runs for this row's
        // views and item.
        listOf(likeBtn, tvLikeCount).clicks {
            context.needVerify(CompanionLikeClick(likeBtn, item, tvLikeCount, this))
        }
        // The same scaling applies as for the comment count: at scale 2 the size becomes 7.5.
        if (UserManager.instance.userSetFontScale > 1f){
            tvLikeCount.textSize = 15 / UserManager.instance.userSetFontScale
        }else{
            tvLikeCount.textSize = 15f
        }
    }

    // A type of 1 means like, and any other value is sent as the opposite. The event is posted
    // before the request is sent, and the outcome is handled by CompanionLikeResult or CompanionLikeError with the
    // same type and item.
    internal fun likeAction(type: Int, item: CompanionEntity) {
        // The event carries true only for type 1, so other modules can update before the server
        // answers.
        EventBusHelper.post(
            LikeTimeLineBlogEvent(
                item.companionId,
                type == 1
            )
        )
        ApiService.api.setCompanionLike(companionId = item.companionId, type = type)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    successCall = CompanionLikeResult(item, type),
                    errorCall = CompanionLikeError(type, item)
                )
            )
    }

    // A live event gets the theme text color and an expired one gets grey, on each of the listed
    // text views.
    private fun expiredUi(holder: BaseViewHolder, item: CompanionEntity) {
        val color = if (!item.isExpired) {
            // 未过期的用深色
            context.color(com.ralrofen.common.R.color.text_theme)
        } else {
            // 过期的用浅色
            context.color(com.ralrofen.common.R.color.color_888888)
        }
        holder.getView<TextView>(R.id.title).setTextColor(color)
        holder.getView<TextView>(R.id.typeTip).setTextColor(color)
        holder.getView<TextView>(R.id.eventType).setTextColor(color)
        holder.getView<TextView>(R.id.locationTip).setTextColor(color)
        holder.getView<TextView>(R.id.destination).setTextColor(color)
        holder.getView<TextView>(R.id.location_detail).setTextColor(color)
        holder.getView<TextView>(R.id.timeTip).setTextColor(color)
        holder.getView<TextView>(R.id.startTime).setTextColor(color)
        holder.getView<TextView>(R.id.endTime).setTextColor(color)
        holder.getView<TextView>(R.id.tv_content).setTextColor(color)
        // The attendee count is colored even when the optimized flag hides that view.
        holder.getView<TextView>(R.id.tv_attendees_number).setTextColor(color)
    }

    // This inner adapter lists image URLs for the photo pager. Each page loads its URL with the
    // option_normal style and no corner radius.
    inner class CompanionItemPicturePagerAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_companion_picture) {
        override fun convert(holder: BaseViewHolder, item: String) {
            holder.getView<ImageView>(R.id.iv).load(item, "option_normal", radius = 0)
        }
    }
}
