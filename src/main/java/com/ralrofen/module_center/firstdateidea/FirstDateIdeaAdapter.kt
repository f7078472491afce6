/*
 * Binds each first-date idea into a list row with avatar, name, info line, category, location,
 * like heart and count, a quick-message box, and a media area that shows either a photo pager or a
 * video player. convert drives each row: it calls buildLocation and buildInfo for text and
 * initPhotos and initVideo for media, and wires clicks to the profile route, likeFirstDateIdea,
 * sendFirstDateIdea and showBottomDialog. The dialog hands the item back through goBlock or
 * goReport. Listeners added per row are kept in view tags, so a recycled row drops its old
 * listener before it gets a new one. onItemViewHolderCreated sets up the photo list once per
 * holder, before convert fills it.
 */
package com.ralrofen.module_center.firstdateidea

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.AttachmentEntity
import com.ralrofen.common.data.entity.FirstDateIdeaEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.provider.MessageProvider
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.view.UserCertifiedIconLayout
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.MasonGSYVideoPlayer
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R

/**
 * goBlock and goReport are only invoked from the more dialog, with the item whose menu was opened.
 */
class FirstDateIdeaAdapter(private val goBlock:(FirstDateIdeaEntity)->Unit,
                           private val goReport:(FirstDateIdeaEntity)->Unit)
    : BaseQuickAdapter<FirstDateIdeaEntity, BaseViewHolder>(R.layout.item_first_date_idea) {
    
    /**
     * One flag is shared by every row. Each row recomputes it from its own input before
     * changeSendEnable paints that row's button, so the value only holds for the row that set it
     * last.
     */
    private var sendEnable = false
    private var oldPosition = 0
    
    override fun convert(holder: BaseViewHolder, item: FirstDateIdeaEntity) {
        val likeCnt = holder.getView<TextView>(R.id.likeCnt)
        val inputNessage = holder.getView<EditText>(R.id.input_message)
        val sendMessageBtn = holder.getView<TextView>(R.id.send_message)
        val lyInput = holder.getView<LinearLayout>(R.id.ly_input)
        val certifiedIcon = holder.getView<UserCertifiedIconLayout>(R.id.certified_icon)
        var location = buildLocation(item.place, item.cityName, item.stateAbbr, item.uCountryCode, item)
        val ibMore = holder.getView<ImageView>(R.id.ib_more)

        // A minimal user carrying only membership and verification, built just so the certified
        // icon can render its badges.
        val user = UserEntity().apply {
            member = item.membership
            verified = item.verified
        }
        if(item.isHideProfile){
            certifiedIcon.gone()
        }else{
            certifiedIcon.visible()
            certifiedIcon.setUser(user)
        }
        certifiedIcon.gone();
        lyInput.visible(item.showInput)
        inputNessage.hint = string(com.ralrofen.common.R.string.tips_first_date_idea_message)
        (inputNessage.getTag(R.id.input_message) as? TextWatcher)?.let { inputNessage.removeTextChangedListener(it) }
        val inputWatcher = object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Empty or whitespace-only input keeps Send disabled. For example, "  " trims to
            // empty, so sendEnable becomes false.
            override fun afterTextChanged(s: Editable) {
                val text = inputNessage.text.trim()
                sendEnable = text.isNotEmpty()
                changeSendEnable(sendMessageBtn)
            }
        }
        inputNessage.addTextChangedListener(inputWatcher)
        // The watcher is stored under the view's own id so the next bind of this holder can find
        // and remove it.
        inputNessage.setTag(R.id.input_message, inputWatcher)
        // The button state comes from the text the field already holds, so it is correct before
        // any typing, including text left in a recycled row.
        sendEnable = inputNessage.text.trim().isNotEmpty()
        changeSendEnable(sendMessageBtn)
        sendMessageBtn!!.click {
            sendFirstDateIdea(holder, item)
        }

        //用户头像
        val ivAvatar = holder.getView<ImageView>(R.id.iv_avatar)
        // When the profile is hidden, a placeholder drawable is shown instead of the avatar URL.
        ivAvatar.load(if(item.isHideProfile) com.ralrofen.common.R.drawable.hidden_circle else item.avatar, "option_circle")
        ivAvatar.click {
            go(
                "/profile/userProfile", null, null,
                PersonOtherHandler(
                    UserEntity(userId = item.userId, avatar = item.avatar),
                    item.id
                ))
        }

        //用户信息
        val tvName = holder.getView<TextView>(R.id.tv_username)
        // The bool resource decides whether names are shown in upper case, e.g. "anna" becomes
        // "ANNA".
        val username = if(tvName.boolean(com.ralrofen.common.R.bool.username_need_cap)) item.username.uppercase() else item.username
        tvName.text = username
        tvName.click {
            // The user is looked up from the item at the holder's current layoutPosition when the
            // click happens, not from the item captured at bind time.
            go("/profile/userProfile", null, null,
                PersonOtherHandler(
                    UserEntity(userId = getItem(holder.layoutPosition).userId)
                ))
        }
        // Hidden profiles get a grey name; all others get the theme text colour.
        if (item.isHideProfile) tvName.setTextColor(tvName.context.color(com.ralrofen.common.R.color.color_888888))
        else tvName.setTextColor(tvName.context.color(com.ralrofen.common.R.color.text_theme))

        //留言内容
        val tvContent = holder.getView<ExpandableTextView>(R.id.tv_content)
        // "&amp;" in the content is shown as a plain "&".
        tvContent.setOriginalText(item.content.replace("&amp;", "&"))

        val tvMyInfo = holder.getView<TextView>(R.id.tv_my_info)
        val tvMyInfoText = buildInfo(item)
        tvMyInfo.text = tvMyInfoText
        tvMyInfo.click{
            go("/profile/userProfile", null, null,
                PersonOtherHandler(
                    UserEntity(userId = getItem(holder.layoutPosition).userId)
                ))
        }
        // buildInfo already returns "" for hidden profiles. The view is also gone so that no empty
        // line takes up space.
        if(item.isHideProfile) tvMyInfo.gone() else tvMyInfo.visible()

        //Category
        val tvCategory = holder.getView<TextView>(R.id.tv_category)
        // With an empty category the row hides the line instead of showing a bare "Category: ".
        if(item.category.isNotEmpty()){
            tvCategory.visible()
            val text = "Category: ${item.category}"
            tvCategory.text = text
        }else{
            tvCategory.gone()
        }
        tvCategory.click{
            go("/profile/userProfile", null, null,
                PersonOtherHandler(
                    UserEntity(userId = getItem(holder.layoutPosition).userId)
                ))
        }
        //Location (first date)
        val info = holder.getView<TextView>(R.id.tv_info)
        // Visibility needs both a non-empty location and a visible profile. The text is set below
        // either way.
        if(location.isNotEmpty() && !item.isHideProfile) info.visible() else info.gone()
        info.text= "Location (first date): $location"
        info.click{
            go("/profile/userProfile", null, null,
                PersonOtherHandler(
                    UserEntity(userId = getItem(holder.layoutPosition).userId)
                ))
        }


        val ivHeart = holder.getView<LikeAnimView>(R.id.iv_like)
        // The heart is hidden on the current user's own ideas. With no logged-in user the id falls
        // back to "", so the heart shows.
        ivHeart.visible(item.userId.toString() != (UserManager.getInstance().user?.userId ?: ""))//自己不能点赞
        ivHeart.isSelected = item.likedIdea == 1
        // A click sends the opposite of the current selection: selected sends 0 (unlike),
        // unselected sends 1 (like). The animation plays only for a like. isSelected is not
        // changed here.
        ivHeart.click {
            val status = if (ivHeart.isSelected) 0 else 1
            if (status == 1) ivHeart.playAnimation()
            likeFirstDateIdea(holder, item, status)
        }

        likeCnt.text = item.likeCnt.toString()//点赞数大于0则显示
        // The count shows only when it is above 0 and the idea is someone else's. INVISIBLE rather
        // than GONE keeps its layout space.
        if (item.likeCnt > 0) {
            val userId = item.userId.toString()//自己不能点赞
            val myId = UserManager.getInstance().user?.userId ?: ""
            if (userId != myId) likeCnt.visible() else likeCnt.invisible()
        } else likeCnt.invisible()

        // With a user font scale above 1 the size is shrunk to offset it. For example, scale 1.5
        // gives 15 / 1.5 = 10 as the size passed in.
        if (UserManager.getInstance().userSetFontScale > 1f)
            likeCnt.setTextSize((15 / UserManager.getInstance().userSetFontScale))
        else likeCnt.setTextSize(15f)

        //评论
        val ivComment = holder.getView<ImageView>(R.id.iv_comment)
        // Despite its name, userId is a boolean: true only when the profile isn't hidden and the
        // idea isn't the current user's.
        val userId = ((!item.isHideProfile) && (item.userId.toString() != (UserManager.getInstance().user?.userId ?: "")))
        ivComment.visible(userId)
        ivComment.click {
            go("/profile/userProfile", null, null,
                PersonOtherHandler(
                    UserEntity(userId = item.userId)
                ))
        }

        //更多
        ibMore.visible(item.userId.toString() != (UserManager.getInstance().user?.userId ?: ""))
        ibMore.click {
            showBottomDialog(item)
        }

        //media
        val bPhoto = item.attachments.isEmpty()
        val bVideo = item.videoAttachments.isEmpty()

        // The media frame is hidden only when there are no photos and no videos. Otherwise
        // initVideo always runs, because it decides whether the video replaces the photo pager.
        if(bPhoto && bVideo){//不显示图片和视频
            holder.getView<View>(R.id.flMedia).gone()
        }else{
            holder.getView<View>(R.id.flMedia).visible()
            if (!bPhoto){
                initPhotos(holder, item)//显示图片
            }
            initVideo(holder, item)
        }
    }

    /**
     * The photo count is shown only for more than one photo. With scrollIndex 0 and 3 attachments
     * it reads "1 / 3".
     */
    private fun initPhotos(holder: BaseViewHolder, item: FirstDateIdeaEntity){
        val rvPhotos = holder.getView<RecyclerView>(R.id.rv_photos)
        val tvPhotoNum = holder.getView<TextView>(R.id.photo_num)
        if (item.attachments.isEmpty()) {
            rvPhotos.gone()
            tvPhotoNum.gone()
            return
        }
        rvPhotos.visible()
        tvPhotoNum.visible(item.attachments.size > 1)
        tvPhotoNum.text = "${item.scrollIndex + 1} / ${item.attachments.size}"
        val imageBeans: MutableList<AttachmentEntity> = mutableListOf()
        imageBeans.addAll(item.attachments)
        val picAdapter = MomentItemPicturePagerAdapter()
        picAdapter.setList(imageBeans)
        // The browser gets a PhotoEntity for every attachment, in order, so the tapped position
        // indexes into the same list.
        picAdapter.setOnItemClickListener { _, _, position ->
            val list = ArrayList<PhotoEntity>()
            item.attachments.forEach{
                val bean = PhotoEntity(url = it.url)
                bean.userId = item.userId
                bean.attachId = it.id
                list.add(bean)
            }
            val user = UserEntity(userId = item.userId)
            go("/common/photoBrowser", null, null, PhotoBrowserHandler(list, position, user, item))
        }
        rvPhotos.adapter = picAdapter
        (rvPhotos.getTag(R.id.rv_photos) as? RecyclerView.OnScrollListener)?.let { rvPhotos.removeOnScrollListener(it) }
        val photoScrollListener = PhotoScrollHandler(tvPhotoNum)
        rvPhotos.addOnScrollListener(photoScrollListener)
        rvPhotos.setTag(R.id.rv_photos, photoScrollListener)
        // The pager jumps to the item's stored scrollIndex rather than always starting at the
        // first photo.
        rvPhotos.scrollToPosition(item.scrollIndex)
    }

    /**
     * A video takes priority over photos. When a video exists, the photo pager is hidden and only
     * the first video attachment is used.
     */
    private fun initVideo(holder: BaseViewHolder, item: FirstDateIdeaEntity) {
        val videoView = holder.getView<MasonGSYVideoPlayer>(R.id.videoView)
        val videoDuration = holder.getView<TextView>(R.id.videoDuration)
        // The recycled player is released before rebinding, so it does not keep what it held for
        // the previously bound item.
        videoView.release()
        if (item.videoAttachments.isEmpty()) {
            if(!item.attachments.isEmpty()){
                holder.getView<View>(R.id.rv_photos).visible()
            }else{
                holder.getView<View>(R.id.rv_photos).gone()
            }
            videoView.gone()
            videoDuration.visibility = View.INVISIBLE
        } else {
            holder.getView<View>(R.id.rv_photos).gone()
            videoView.visible()
            if(!item.attachments.isEmpty()){
                // The cover prefers the first photo's URL. Without photos it falls back to the
                // video's own URL.
                videoView.loadCoverImage(item.attachments[0].url)
            }else{
                videoView.loadCoverImage(item.videoAttachments[0].url)
            }
            videoView.setUp(item.videoAttachments[0].url, true, "")
            videoView.fullscreenButton.click {
                // The fullscreen button hides itself while the player is in fullscreen, and the
                // player is made visible before it enters fullscreen.
                videoView.fullscreenButton.visible(!videoView.isIfCurrentIsFullscreen)
                if (!videoView.isIfCurrentIsFullscreen) {
                    videoView.visible()
                }
                videoView.startWindowFullscreen(videoView.context, true, true)
            }
            videoView.setVideoAllCallBack(VideoAllCallBackHandler(videoDuration))
            val videoAttachment = item.videoAttachments[0]
            // The duration label is shown only when the attachment asks for it, using its
            // reformatted duration text.
            if(videoAttachment.isShowDuration){
                videoDuration.visibility = View.VISIBLE
                videoDuration.text = videoAttachment.reformatDuration
            }else{
                videoDuration.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * This runs once per created holder, not on every bind. Setup here is not repeated, so
     * decorations do not stack on recycled rows.
     */
    override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
        super.onItemViewHolderCreated(viewHolder, viewType)
        val rvPhotos = viewHolder.getView<RecyclerView>(R.id.rv_photos)
        rvPhotos.layoutManager = LinearLayoutManager(rvPhotos.context, LinearLayoutManager.HORIZONTAL, false)
        // Any fling listener is cleared first, because PagerSnapHelper.attachToRecyclerView throws
        // if the RecyclerView already has an OnFlingListener.
        rvPhotos.onFlingListener = null
        PagerSnapHelper().attachToRecyclerView(rvPhotos)
        rvPhotos.addGridItemDecoration(5.dp2Px(), 5.dp2Px())
    }


    /**
     * The result is age, gender label, then city, state and country code. Each is skipped when
     * empty, "NA" or "N/A". For example, 28, Female, "N/A", "CA", "US" gives "28, Female, CA, US".
     */
    private fun buildInfo(item: FirstDateIdeaEntity): String{
        val sb = StringBuilder()
        val age = item.age
        sb.append("$age, ")//加age
        val gender = item.gender.id
        val typeGender = TypeConfig.getInstance().getTypeGender()
        // A gender id of 0 falls back to genderValue as the lookup key for the gender type table.
        val keyGender = if (item.gender.id.toLong() == 0L) item.genderValue else item.gender.id.toLong()
        val value = typeGender.getValueByKey(keyGender.toLong(), true)
        sb.append("$value, ")

        val city = item.uCityName
        if (city.isNotEmpty() && city != "NA" && city != "N/A") sb.append("$city, ")//添加city

        val stateAbbr = item.uStateAbbr
        if (stateAbbr.isNotEmpty() && stateAbbr != "NA" && stateAbbr != "N/A") sb.append("$stateAbbr, ")//添加State

        val countryCode = item.uCountryCode
        if (countryCode.isNotEmpty() && countryCode != "NA" && countryCode != "N/A") sb.append(countryCode)//添加CountryCode

        // The string is always built, but hidden profiles get "" instead.
        return if(item.isHideProfile) "" else sb.toString()
    }
    
    private fun showBottomDialog(item:FirstDateIdeaEntity) {
        val builder = MoreDialog.Builder(context)
        builder.addBlockItem {
            goBlock.invoke(item)
        }
        builder.addReportItem {
            goReport.invoke(item)
        }
        builder.cancelButton().build().show()
    }

    /**
     * The result joins place (newlines removed), city, state and country code. City and state skip
     * "NA" and "N/A"; country is only skipped when null or empty. "Cafe\nRoma", "Austin", "TX",
     * "US" gives "CafeRoma, Austin, TX, US". With no country, a trailing ", " remains.
     */
    private fun buildLocation(rcPlace:String?, cityName:String?, stateName:String?, countryCode:String?, item : FirstDateIdeaEntity): String{
        val builder = StringBuilder()
        if (!rcPlace.isNullOrEmpty()) builder.append("${rcPlace.replace("\n", "")}, ")//添加place

        if (!cityName.isNullOrEmpty() && cityName != "NA" && cityName != "N/A") builder.append("$cityName, ")//添加city

        if (!stateName.isNullOrEmpty() && stateName != "NA" && stateName != "N/A") builder.append("$stateName, ")//添加State

        if(!countryCode.isNullOrEmpty()) builder.append(countryCode)//添加CountryCode

        return builder.toString()
    }

    /**
     * Sends the new like status for perfectDateId. The reply goes to HttpResultSubscriber with
     * LikeSuccessHandler and a LikeHandler that holds the status, item and holder.
     */
    fun likeFirstDateIdea(holder: BaseViewHolder, item: FirstDateIdeaEntity, status:Int) {
        ApiService.getApi().likeFirstDateIdeaList(item.perfectDateId, status)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<String?>(null, LikeSuccessHandler, LikeHandler(status, item, holder)))
    }

    /**
     * Pages through an idea's photos, one attachment per page. Each page hides its llBg view.
     */
    inner class MomentItemPicturePagerAdapter :
        BaseQuickAdapter<AttachmentEntity, BaseViewHolder>(com.ralrofen.moment.R.layout.item_moment_picture) {
        override fun convert(holder: BaseViewHolder, item: AttachmentEntity) {
            val ivPhoto = holder.getView<ImageView>(com.ralrofen.moment.R.id.iv)
            ivPhoto.load(
                item.url,
                "option_normal",
                false,
                0,
                0,
                0
            )
            holder.getView<View>(com.ralrofen.moment.R.id.llBg).gone()
        }
    }

    /**
     * The typed text is passed to the message service as-is, untrimmed, to the idea's author. If
     * the service is absent, the call is skipped.
     */
    private fun sendFirstDateIdea(holder: BaseViewHolder, item: FirstDateIdeaEntity) {
        val inputNessage = holder.getView<EditText>(R.id.input_message)
        MessageProvider.getInstance().service?.sendMessage(inputNessage.text.toString(), item.userId.toString(), "", 10)/*发送自己的信息*/

        val sendTitle = string(com.ralrofen.common.R.string.message_sent).lowercase()
        // The toast, clearing the input and disabling Send all happen right after the send call,
        // without waiting for any result.
        ToastUtils.messageToast(sendTitle, null, ToastUtils.TOAST_LEVEL_SUCCESS)

        inputNessage.text.clear()
        sendEnable = false
        val sendMessageBtn = holder.getView<TextView>(R.id.send_message)
        changeSendEnable(sendMessageBtn)
    }
    
    /**
     * The button's enabled state and colour both follow sendEnable: theme colour when it can send,
     * grey otherwise.
     */
    private fun changeSendEnable(view: TextView) {
        view.isEnabled = sendEnable
        if (sendEnable) view.setTextColor(context.color(com.ralrofen.libs.R.color.text_theme))
        else view.setTextColor(context.color(com.ralrofen.common.R.color.color_888888))
    }
    
}
