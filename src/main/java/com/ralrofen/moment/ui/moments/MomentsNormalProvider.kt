/*
 * Binds one moment row of the moments list. convert fills the header, the text with clickable
 * hashtags, a paged photo strip, likes, the first two comments and an inline video for one
 * TimeLineEntity, and hands user actions back through the constructor callbacks. The header step
 * resets and sets the shared isSupport field, which the video step later reads for the same row,
 * so convert must run the header before the video. lastVideoPlay is shared by all rows so
 * startPlay can stop the previous player and backReplay can resume it. The photo strip keeps its
 * page in the entity's attachScrollPosition, which scroll updates.
 */
package com.ralrofen.moment.ui.moments

import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

import cn.jzvd.JZUtils

import com.blankj.utilcode.util.StringUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.VideoFilterManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.LuxyCaptionWithPicture
import com.ralrofen.common.data.entity.PreviewCaptionEntity
import com.ralrofen.common.data.entity.PreviewTimeLineBlogEntity
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.extend.support2AppName
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.MasonClickableSpan
import com.ralrofen.common.util.UserHelper
import com.ralrofen.common.view.LikeAnimView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.common.widget.jzvd.JZMediaExo
import com.ralrofen.common.widget.jzvd.MsJzvdStd
import com.ralrofen.common.widget.preview.PicturePreviewDialog
import com.ralrofen.common.widget.preview.PictureWithCaptionDialog
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.cleanString
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.defaultStr
import com.ralrofen.libs.extend.formatter
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.moment.R
import com.ralrofen.moment.likeMoment

import java.util.ArrayList
import java.util.HashSet
import java.util.Locale

/**
 * goDetail's Boolean is true from the comment icon and the preview dialogs and false for a plain
 * row tap; goFullVideo also receives the player's current position. currentMomentType 1 enables
 * the top tag check for free videos, and 2 switches photo previews to the caption dialog.
 */
class MomentsNormalProvider(
  private val needShowAgeAndGender: Boolean = false,
  private val goDetail: (TimeLineEntity, Boolean) -> Unit,
  private val goReport: (TimeLineEntity) -> Unit,
  private val delete: (TimeLineEntity) -> Unit,
  private val goBlock: (TimeLineEntity) -> Unit,
  private val clickTag: (TypeEntity) -> Unit,
  private val goFullVideo: (TimeLineEntity,Long) -> Unit,
  private val currentMomentType: Int = 0,
  private val clickMore: (TimeLineEntity) -> Unit,
) : BaseItemProvider<TimeLineEntity>() {


  /**
   * Usernames matched case-insensitively in initMomentHeader; a match marks the row as a support
   * account, which hides its location and more button and blocks profile navigation.
   */
  private val supportArray = StringUtils.getStringArray(com.ralrofen.common.R.array.support_username)

  override val itemViewType = MomentsListAdapter.NORMAL_TYPE

  override val layoutId = R.layout.item_moments

  /**
   * Overwritten by every initMomentHeader call, so it only reflects the row currently being bound;
   * click handlers must copy it rather than read it later.
   */
  var isSupport = false

  /**
   * The one inline player last started by startPlay, kept across rows so the next start can hide
   * it and backReplay can resume it; null until a video is first started.
   */
  var lastVideoPlay:MsJzvdStd ?= null

  override fun convert(helper: BaseViewHolder, item: TimeLineEntity) {

    initMomentHeader(helper, item, needShowAgeAndGender)

    initMomentContent(helper, item)

    initMomentsPhotos(helper, item)

    initMomentsLike(helper, item)

    initMomentsComment(helper, item)

    initMomentVideo(helper,item)

    // tv_time receives the relative time but stays hidden; the visible post time is set in
    // initMomentVideo from createdFormat.
    val time = DateUtils.getBeforeTime(item.timelineDate)

    helper.getView<TextView>(R.id.tv_time).apply {
      visible(false)
      text = time
    }

    // A tap anywhere else on the row opens the detail with false, unlike the comment icon, which
    // passes true.
    helper.itemView.click {
      goDetail(item, false)
    }

  }

  /**
   * Chooses a video source by timelineType. "18" and "33" play the first attachment's video with
   * its cover. "17" and "9" play the first type-3 attachment, with the first type-1 attachment as
   * poster. "15" plays the first attachment's video, but only when some attachment's video has
   * type 3. Every other case, including an empty attachment list, hides the video container.
   */
  private fun initMomentVideo(holder: BaseViewHolder, data: TimeLineEntity) {
    val iv_video_preview = holder.getView<ImageView>(R.id.ivVideoPreview)
    val cl_video = holder.getView<ConstraintLayout>(R.id.clVideo)
    val view_video_duration = holder.getView<TextView>(R.id.videoDuration)
    val videoView = holder.getView<MsJzvdStd>(R.id.videoView)
    val topTag = holder.getView<ImageView>(R.id.topTag)
    val viewCountBottom = holder.getView<TextView>(R.id.view_count_bottom)
    val postTime =  holder.getView<TextView>(R.id.postTime)

    postTime.text = data.createdFormat.defaultStr()
    // Set on every bind so full screen gets this row's entity together with the current playback
    // position of its player.
    videoView.canFullScreen {
      goFullVideo(data,videoView.mediaInterface.currentPosition)
    }

    if ((data.attachments.isNotEmpty() && data.timelineType.equals("18"))
      || (data.attachments.isNotEmpty() && data.timelineType.equals("33"))) {

      cl_video.visible()

      iv_video_preview.load(data.attachments[0].cover?.url, "option_normal", radius = 0)

      // Cloning the current constraints before changing them keeps the other constraints in
      // clVideo; only the preview gets a 1:1 ratio keyed on height ("h,1:1").
      val constraintSet = ConstraintSet()
      constraintSet.clone(cl_video)
      constraintSet.setDimensionRatio(R.id.ivVideoPreview, "h,1:1")
      constraintSet.applyTo(cl_video)
      val video = data.attachments[0].video
      if (video != null) {
        if (video.isShowDuration) {
          view_video_duration.visibility = View.VISIBLE
          view_video_duration.text = video.reformatDuration
        } else {
          view_video_duration.visibility = View.INVISIBLE
        }
      }
      // Prepares the player with the URL and an empty title only; playback starts later, in
      // startPlay, when the container is tapped.
      videoView.setPauseProgressWhenDown(false)
      videoView.setUp(
        data.attachments.first().video!!.url,
        "",
        0,
        JZMediaExo::class.java
      )
      Glide.with(videoView.context).load(data.attachments.first().cover?.url)
        .into(videoView.posterImageView)

      // Hidden first so a recycled row never keeps the tag of another entry. It is shown only when
      // all of these hold: moment type 1, a free video, a row that is not a support account, and
      // the sort key "Most Recent". The entry must also sit at index 0 or 1 of the adapter data.
      // For example, index 1 shows the tag and index 2 does not, and indexOf gives -1 when the
      // entity is absent.
      topTag.gone()

      if (currentMomentType == 1 && data.freeVideo == 1 && !isSupport && VideoFilterManager.getInstance().videoFilter.sortTypeEntity.key == "Most Recent") {
        val indexOf = getAdapter()?.data?.indexOf(data)
        if (indexOf != null && indexOf >= 0 && indexOf < 2) {
          topTag.visible()
        }
      }

    } else if ((data.attachments.isNotEmpty() && (data.timelineType == "17" || data.timelineType == "9"))) {
      // A type-3 attachment decides whether this entry shows the video container at all.
      val find = data.attachments.find { entity -> entity.type == 3 }
      if (find != null) {
        cl_video.visible()

        val findGif = data.attachments.find { entity -> entity.type == 3 }
        val findImage = data.attachments.find { entity -> entity.type == 1 }
        // Prefers a non-empty type-1 image URL and falls back to the type-3 URL. For example, an
        // image URL of "" makes takeUnless yield null, so the type-3 URL is used.
        val url = findImage?.url.takeUnless { it.isNullOrEmpty() } ?: findGif?.url
        iv_video_preview.load(url, "option_normal", radius = 0)

        val constraintSet = ConstraintSet()
        constraintSet.clone(cl_video)
        constraintSet.setDimensionRatio(R.id.ivVideoPreview, "h,1:1")
        constraintSet.applyTo(cl_video)

        // This path never shows a duration.
        view_video_duration.visibility = View.INVISIBLE
        videoView.setPauseProgressWhenDown(false)
        // The type-3 attachment's URL is what plays; the type-1 image serves only as the poster.
        videoView.setUp(findGif!!.url,
          "",
          0,
          JZMediaExo::class.java
        )

        Glide.with(videoView.context).load(findImage?.url).into(videoView.posterImageView)
        topTag.gone()
      } else {
        cl_video.gone()
      }
    } else if ((data.attachments.isNotEmpty() && data.timelineType == "15")) {
      // Here the type-3 check looks at each attachment's video object, while the preview and URL
      // still come from the first attachment.
      val find = data.attachments.find { entity -> entity.video?.type == 3 }
      if (find != null) {
        cl_video.visible()

        iv_video_preview.load(data.attachments[0].cover?.url, "option_normal", radius = 0)

        val constraintSet = ConstraintSet()
        constraintSet.clone(cl_video)
        constraintSet.setDimensionRatio(R.id.ivVideoPreview, "h,1:1")
        constraintSet.applyTo(cl_video)
        val video = data.attachments[0].video
        if (video != null) {
          if (video.isShowDuration) {
            view_video_duration.visibility = View.VISIBLE
            view_video_duration.text = video.reformatDuration
          } else {
            view_video_duration.visibility = View.INVISIBLE
          }
        }
        videoView.setPauseProgressWhenDown(false)
        videoView.setUp(
          data.attachments.first().video!!.url,
          "",
          0,
          JZMediaExo::class.java
        )
        Glide.with(videoView.context).load(data.attachments.first().cover?.url)
          .into(videoView.posterImageView)

        topTag.gone()

        if (currentMomentType == 1 && data.freeVideo == 1 && !isSupport && VideoFilterManager.getInstance().videoFilter.sortTypeEntity.key == "Most Recent") {
          val indexOf = getAdapter()?.data?.indexOf(data)
          if (indexOf != null && indexOf >= 0 && indexOf < 2) {
            topTag.visible()
          }
        }

      } else {
        cl_video.gone()
      }
    } else {
      cl_video.gone()
    }

    // Set on every bind; startPlay starts nothing when setUp never gave this player a data source.
    cl_video.click {
      startPlay(videoView)
    }



  }

  /**
   * Resets the tapped player, hides the previous one and toggles its UI, then starts the tapped
   * one without looping if it has a data source. If the tapped player is lastVideoPlay itself, it
   * is hidden and then made visible again before starting. lastVideoPlay changes only when
   * playback actually starts.
   */
  fun startPlay(videoView:MsJzvdStd){
    videoView.reset()
    lastVideoPlay?.apply {
      gone()
      onClickUiToggle()
    }
    if (videoView.jzDataSource != null) {
      videoView.jzDataSource.looping = false
      videoView.visible()
      videoView.startVideo()
      lastVideoPlay = videoView
    }
  }

  //重播
  fun backReplay(){
    // Does nothing until a video has been started. seekToInAdvance is set before startVideo so the
    // start uses the progress JZUtils saved under the current URL.
    lastVideoPlay?.apply {
      seekToInAdvance = JZUtils.getSavedProgress(context, jzDataSource.currentUrl)
      startVideo()
    }
  }

  /**
   * 初始化头部header
   */
  private fun initMomentHeader(
    holder: BaseViewHolder,
    data: TimeLineEntity,
    needShowAgeAndGender: Boolean = false
  ) {

    val nameTV = holder.getView<TextView>(R.id.tv_name)

    val locationTV = holder.getView<TextView>(R.id.tv_location)

    val iv_avatar = holder.getView<ImageView>(R.id.iv_avatar)

    val ibMore = holder.getView<ImageView>(R.id.ib_more)

    val ll_pinned = holder.getView<View>(R.id.ll_pinned)

    // Hidden entries show a fixed hidden avatar instead of the user's. The default avatar serves
    // as placeholder and on load error, and cropInfo is passed for cropping.
    iv_avatar.load(
      if (data.needHidden()) com.ralrofen.common.R.drawable.hidden_circle else data.avatar,
      "option_circle",
      holderRes = com.ralrofen.common.R.drawable.default_avatar,
      error = com.ralrofen.common.R.drawable.default_avatar,
      cropInfo = data.cropInfo
    )

    // Reset before matching so a support flag from a previously bound row does not carry over.
    isSupport = false

    // The cleaned, app-renamed name is used both for display and for the support match. The match
    // runs on this value, not the uppercased display text, and ignores case anyway.
    val username = com.ralrofen.common.util.StringUtils.deleteSugar(data.username).support2AppName()
    nameTV.text = if (nameTV.boolean(com.ralrofen.common.R.bool.username_need_cap)) {
      username.uppercase(Locale.ROOT)
    } else {
      username
    }
    if (supportArray.isNotEmpty()) {
      for (name in supportArray) {
        if (name.equals(username, true)) {
          isSupport = true
          break
        }
      }
    }

    // Hidden entries get a grey name; all others get the theme text color, so recycled rows always
    // get a color.
    if (data.needHidden()) {
      nameTV.setTextColor(nameTV.color(com.ralrofen.common.R.color.color_888888))
    } else {
      nameTV.setTextColor(nameTV.color(com.ralrofen.libs.R.color.text_theme))
    }

    // City, country code, country, state and its abbreviation become one dotted address, which
    // UserHelper combines with age and gender for the location line.
    var location = LocationEntity(
      city = data.city,
      countCode = data.countCode,
      country = data.country,
      state = data.state,
      stateAbbr = data.stateAbbr
    ).toDotAddress()

    locationTV.text = UserHelper.getAddress2Age2Gender(location, data.age, data.gender)

    locationTV.visible(!isSupport)

    ibMore.visible(!isSupport)

    ibMore.click {
      clickMore(data)
    }

    // Captured now because isSupport is overwritten when the next row binds; the click lambda
    // needs this row's value.
    val rowIsSupport = isSupport

    val listOf = listOf(nameTV, locationTV, iv_avatar)

    listOf.clicks {
      if(rowIsSupport){
        return@clicks
      }
      goProfile(
        userId = data.userId,
        pageFrom = "Moments",
        isHidden = data.needHidden(),
        context = context
      )
    }

    // timelinePinned is a string, and null or non-numeric values count as 0. For example, "3" pins
    // and "abc" does not. A pinned row hides the more button, overriding the support-based
    // visibility set above.
    val timelinePinned = data.timelinePinned?.toIntOrNull() ?: 0

    if(timelinePinned > 0){
      ibMore.visible(false)
      ll_pinned.visible()
    }else{
      ll_pinned.visible(false)
    }

  }

  /**
   * 初始化文本内容
   */
  private fun initMomentContent(holder: BaseViewHolder, data: TimeLineEntity) {
    val tvTypeDes = holder.getView<TextView>(R.id.type_desc)

    val tvContent = holder.getView<ExpandableTextView>(R.id.tv_content)

    // typeDes fills the type_desc line. timelineDes only decides whether tv_content is visible,
    // because the content text is always built from data.timelineDes.
    var typeDes = data.timelineTypeDes
    var timelineDes = data.timelineDes

    // "20", "27", "37" and "41" move the description to the type line and hide the content. "1"
    // replaces it with a join date. "2", "5", "18" and "33" clear the type line, and "15" uses a
    // fixed string. Other types keep both server values.
    when (data.timelineType) {

      "2" -> {
        timelineDes = data.timelineDes
        typeDes = ""
      }

      "20", "27" -> {
        typeDes = data.timelineDes
        timelineDes = ""
      }

      "37", "41" -> {

        typeDes = data.timelineDes
        timelineDes = ""

      }

      "1" -> {

        // timelineDate is multiplied by 1000, so it is read as seconds; for example, 1000 becomes
        // 1000000 ms before formatting.
        typeDes = "joined on " + DateUtils.timeStampToString(data.timelineDate.toLong() * 1000)
        timelineDes = ""

      }

      "5" -> typeDes = ""

      "18", "33" -> typeDes = ""

      "15" -> {
        typeDes = string(R.string.update_friendly_tips)
      }
    }

    tvTypeDes.apply {
      if (typeDes.isNotEmpty()) {
        visible()
        text = typeDes
      } else gone()
    }

    tvContent.apply {
      visible(timelineDes.isNotEmpty())

      // Hashtag replacements run first, then cleanString. The spans are then placed on that final
      // string, so their ranges match the displayed text.
      setOriginalText(showTagWithContent(data, filterContent(data.timelineDes).cleanString()))
    }
  }

  /**
   * Applies every replacement pair from TypeConfig in map order, each to the previous result, so a
   * later key can match text produced by an earlier replacement.
   */
  private fun filterContent(content: String): String {
    var result = content
    TypeConfig.getInstance().hashtagReplaceMap.forEach {
      if (result.contains(it.key)) {
        result = result.replace(it.key, it.value)
      }
    }
    return result
  }

  /**
   * Makes every occurrence of each distinct hashtag description clickable, invoking clickTag with
   * the tag id and description. Any exception during span setup is printed, and the string is
   * returned with the spans set before it.
   */
  private fun showTagWithContent(
    item: TimeLineEntity,
    content: String
  ): SpannableString {
    val spannableStringBuilder = SpannableString(content)
    try {
      val tagList = item.hashtags
      // Tags are deduplicated by id, keeping the first, so one text is not spanned twice by
      // entries sharing an id.
      val uniqueTagSet: MutableSet<String> = HashSet()
      val uniqueTagList: MutableList<TagEntity> = ArrayList()
      tagList.forEach { tagData ->
        if (uniqueTagSet.add(tagData.id)) {
          uniqueTagList.add(tagData)
        }
      }
      uniqueTagList.forEach { tag ->
        if (content.isNotEmpty() && content.contains(tag.descr)) {
          val tagCount = com.ralrofen.common.util.StringUtils.getStringCount(content, tag.descr)
          if (tagCount > 0) {
            var totalIndex = 0
            // Each pass searches from the end of the previous match. For example, "#a x #a" with
            // tag "#a" gives spans 0..2 and then 5..7.
            repeat(tagCount) {
              val descrIndex =
                if (totalIndex == 0) content.indexOf(tag.descr) else content.indexOf(
                  tag.descr,
                  totalIndex
                )
              totalIndex = descrIndex + tag.descr.length
              // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at the span edges out of the
              // clickable range.
              spannableStringBuilder.setSpan(
                MasonClickableSpan(
                  context.color(com.ralrofen.common.R.color.text_theme),
                  false,
                  false
                ) {
                  clickTag.invoke(
                    TypeEntity(tag.id.toLong(), tag.descr)
                  )
                },
                descrIndex, totalIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
              )
            }
          }
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return spannableStringBuilder
  }

  /**
   * 初始化照片的att
   */
  private fun initMomentsPhotos(holder: BaseViewHolder, data: TimeLineEntity) {
    //嵌套RecyclerView
    val attsRV = holder.getView<RecyclerView>(R.id.photos)

    //当前位置/总位置
    val photo_num = holder.getView<TextView>(R.id.photo_num)

    //没有附件则隐藏，并且位置设置为0
    // 过滤掉视频
    if (data.attachments.isEmpty() || data.timelineType == "18" || data.timelineType == "33") {
      attsRV.gone()
      photo_num.gone()
      data.attachScrollPosition = 0
      return
    }
    //过滤静图 GIF
    if (data.timelineType == "17") {
      // For "17" with a type-3 attachment, and for "15" with a type-3 video below, the video
      // container shows the entry, so the strip is hidden and its page reset.
      val findGif = data.attachments.find { entity -> entity.type == 3 }
      if (findGif != null) {
        attsRV.gone()
        photo_num.gone()
        data.attachScrollPosition = 0
        return
      }
    }
    if (data.timelineType == "15") {
      val findPic = data.attachments.find { entity -> entity.video?.type == 3 }
      if (findPic != null) {
        attsRV.gone()
        photo_num.gone()
        data.attachScrollPosition = 0
        return
      }
    }
    // Clamps a stale page. For example, a saved position 3 with only 2 attachments resets to 0,
    // which keeps the counter within 1..size.
    if (data.attachScrollPosition >= data.attachments.size) {
      data.attachScrollPosition = 0
    }

    // The counter is 1-based; page 0 of 3 shows "1 / 3". It is visible only when there is more
    // than one attachment.
    photo_num.text = "${data.attachScrollPosition + 1} / ${data.attachments.size}"

    attsRV.visible()

    if (data.attachments.size > 1) {
      photo_num.visible()
    } else {
      photo_num.gone()
    }

    // Layout manager, snap helper and adapter are rebuilt on every bind. The fling listener is
    // cleared first because attachToRecyclerView throws if an OnFlingListener is already set. Old
    // scroll listeners are removed so recycled rows do not pile up listeners from earlier entries.
    attsRV.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

    attsRV.onFlingListener = null
    attsRV.clearOnScrollListeners()
    val snapHelper: SnapHelper = PagerSnapHelper()
    snapHelper.attachToRecyclerView(attsRV)

    val pictureAdapter = MomentItemPicturePagerAdapter(data.attachments.size, data.timelineType)
    pictureAdapter.setNewInstance(data.attachments.toMutableList())
    pictureAdapter.notifyDataSetChanged()

    pictureAdapter.setOnItemClickListener { _, _, position ->

      showPreviewDialog(position, data, attsRV, photo_num)
    }

    attsRV.adapter = pictureAdapter


    // When the scroll state changes, the first visible item becomes the current page.
    attsRV.addOnScrollListener(object : RecyclerView.OnScrollListener() {
      override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val currentItem = layoutManager.findFirstVisibleItemPosition()
        scroll(recyclerView, photo_num, currentItem)
      }
    })

    // Restores the page this entity was on when its row was last bound.
    attsRV.scrollToPosition(data.attachScrollPosition)

    // The entity is stored as the tag so scroll, including calls from the preview dialogs, writes
    // the page back to the right entity.
    attsRV.tag = data
  }

  /**
   * 滑动
   * photo_num
   */
  fun scroll(recyclerView: RecyclerView, photo_num: TextView, currentItem: Int) {
    // Acts only when the tag is a TimeLineEntity; the counter total comes from the adapter's item
    // count, not from the attachment list.
    if (recyclerView.tag is TimeLineEntity) {
      val tag = recyclerView.tag as TimeLineEntity
      val rvAdapterCount = recyclerView.adapter?.itemCount ?: 0
      photo_num.text = "${currentItem + 1} / $rvAdapterCount"

      if (currentItem > tag.attachments.size) {
        tag.attachScrollPosition = 0
      } else {
        tag.attachScrollPosition = currentItem
      }
    }
  }

  /**
   * 初始化点赞功能
   */
  private fun initMomentsLike(holder: BaseViewHolder, data: TimeLineEntity) {
    //爱心
    val iv_heart = holder.getView<LikeAnimView>(R.id.iv_heart)
    //数量
    val like_count = holder.getView<TextView>(R.id.tv_like_count)
    // A user font scale above 1 divides the 15 size by that scale, e.g. 1.5 gives 10; scales of 1
    // or less keep 15.
    val userSetFontScale = UserManager.getInstance().userSetFontScale
    if (userSetFontScale > 1f) {
      like_count.textSize = (15 / userSetFontScale)
    } else {
      like_count.textSize = 15f
    }

    iv_heart.isSelected = data.liked == 1

    // The author likes their own moment directly, while anyone else goes through needVerify first.
    // Both toggle from the current liked state.
    iv_heart.click {
      if (data.userId == UserManager.getInstance().user?.userId) {
        likeMoment(data, data.liked != 1)
      } else {
        context.needVerify {
          likeMoment(data, data.liked != 1)
        }
      }
    }

    // Invisible rather than gone, so the count keeps its space when there are no likes.
    if (data.likedCnt < 1) {

      like_count.invisible()

    } else {
      like_count.text = data.likedCnt.formatter()
      like_count.visible()
    }

  }

  /**
   * 初始化评论
   */
  private fun initMomentsComment(holder: BaseViewHolder, data: TimeLineEntity) {
    //第一条评论
    val tv_comment1 = holder.getView<TextView>(R.id.tv_comment1)
    //第二条评论
    val tv_comment2 = holder.getView<TextView>(R.id.tv_comment2)
    //查看更多评论
    val tv_view_more_comments = holder.getView<TextView>(R.id.tv_view_more_comments)
    //评论数
    val tv_comment_count = holder.getView<TextView>(R.id.tv_comment_count)

    val userSetFontScale = UserManager.getInstance().userSetFontScale
    if (userSetFontScale > 1f) {
      tv_comment_count.textSize = (15 / userSetFontScale)
    } else {
      tv_comment_count.textSize = 15f
    }

    //最多取2条评论
    val maxCount = Math.min(data.comments.size, 2)
    //循环取前两条评论
    for (i in 0 until maxCount) {

      val item = data.comments[i]

      // Names are uppercased, then stripped by deleteSugar, and a colon is appended before the
      // span is built.
      val userName = item.username.uppercase(Locale.ROOT)

      val span = getSpan(
        "${com.ralrofen.common.util.StringUtils.deleteSugar(userName)}:",
        com.ralrofen.common.util.StringUtils.deleteSugar(item.commentContent)
      )

      if (i == 0) {
        tv_comment1.text = span
      } else if (i == 1) {
        tv_comment2.text = span
      }

    }

    // Each comment view is shown only when its slot was filled above; two filled slots show both,
    // and none hides both.
    if (maxCount > 0) {
      if (maxCount == 1) {
        tv_comment1.visible()
        tv_comment2.gone()
      }
      if (maxCount == 2) {
        tv_comment1.visible()
        tv_comment2.visible()
      }
    } else {
      tv_comment1.gone()
      tv_comment2.gone()
    }

    if (data.commentsCount < 1) {
      tv_comment_count.gone()
    } else {
      tv_comment_count.text = data.commentsCount.formatter()
      tv_comment_count.visible()
    }

    // "View more" appears only when more than two comments came with the entry, yet its text shows
    // the full commentsCount.
    tv_view_more_comments.visible(data.comments.size > 2)

    tv_view_more_comments.text = string(com.ralrofen.common.R.string.view_more_comments, data.commentsCount)

    val findViewById = holder.getView<ImageView>(R.id.iv_message)
    findViewById.click {
      goDetail(data, true)
    }

  }

  /**
   * Joins name and content with two spaces and styles only the name range with a medium font,
   * through a ClickableSpan whose click does nothing. For example, "BOB:" and "hi" give "BOB:  hi"
   * with the span on 0..4.
   */
  private fun getSpan(
    commentUserName: String,
    commentContent: String
  ): SpannableStringBuilder {

    val commentSpan = "$commentUserName  $commentContent"


    val spanStr = SpannableStringBuilder(commentSpan).apply {

      val clickSpan = object : ClickableSpan() {
        override fun updateDrawState(ds: TextPaint) {
          ds.typeface =
            ResourcesCompat.getFont(context.applicationContext, com.ralrofen.libs.R.font.mm_hind_medium)
        }

        override fun onClick(widget: View) {

        }
      }

      setSpan(
        clickSpan,
        0, commentUserName.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
      )

    }

    return spanStr
  }


  /**
   * Opens a preview at the tapped page. Moment type 2 uses a caption dialog built from each
   * attachment's hashtags, size and URL; other types use a picture dialog with the URLs only. The
   * index passed to each dialog's last lambda scrolls the strip and updates the counter and saved
   * page through scroll.
   */
  private fun showPreviewDialog(
    firstVisibleItem: Int,
    item: TimeLineEntity,
    attsRV: RecyclerView,
    photo_num: TextView
  ) {
    // Passed to each caption picture so the dialog knows the viewer authored the moment.
    val isFromMe = item.userId == UserManager.getInstance().user?.userId

    if (currentMomentType == 2) {
      val pictures = ArrayList<LuxyCaptionWithPicture>()
      item.attachments.forEach {
        val hashTags = it.hashtags!!
        val mHeight = it.height
        val mWidth = it.width
        val url = it.url
        val e = LuxyCaptionWithPicture()
        e.data = hashTags
        e.height = mHeight
        e.width = mWidth
        e.path = url
        e.isFromMe = isFromMe
        pictures.add(e)
      }
      val captionEntity = PreviewCaptionEntity(
        item.timelineId,
        pictures,
        item.liked,
        item.userId,
        item.likedCnt,
        item.commentsCount
      )
      PictureWithCaptionDialog(
        context,
        captionEntity,
        firstVisibleItem,
        { goReport(item) },
        { delete(item) },
        { likeMoment(item, item.liked != 1) },
        { goDetail(item, true) },
        { goBlock(item) },
        false
      ) { i ->
        attsRV.scrollToPosition(i)
        // Keeps the counter and attachScrollPosition in step with the page chosen in the dialog.
        scroll(attsRV, photo_num, i)
      }.show()
    } else {
      val blogEntity = PreviewTimeLineBlogEntity(
        item.timelineId,
        item.attachments.map { it.url },
        item.liked,
        item.userId,
        item.likedCnt,
        item.commentsCount
      )


      PicturePreviewDialog(
        context,
        blogEntity,
        firstVisibleItem,
        { goReport(item) },
        { delete(item) },
        { likeMoment(item, item.liked != 1) },
        { goDetail(item, true) },
        { goBlock(item) }
      ) { i ->
        attsRV.scrollToPosition(i)
        // Same page sync as the caption dialog, for the plain picture preview.
        scroll(attsRV, photo_num, i)
      }.show()
    }


  }

}
