/*
 * Shows a full-screen pager of a post's pictures, each with its caption tags, in one of two modes.
 * In edit-preview mode, the like, comment and report controls are hidden, and the caption add and
 * edit controls and a next button are shown. Otherwise, the social actions shown depend on whether
 * the viewer owns the post. The nested adapter sizes each picture's caption container from the
 * picture's aspect ratio and places draggable caption views that write their positions back into
 * the shared entity. The dialog is on the event bus between show and dismiss, and events there
 * update likes, close it or append a caption to the current page.
 */
package com.ralrofen.common.widget.preview

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.chrisbanes.photoview.PhotoView
import com.ralrofen.common.R
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.caption.ChooseLuxuryCaptionActivity
import com.ralrofen.common.data.entity.LuxyCaption
import com.ralrofen.common.data.entity.LuxyCaptionWithPicture
import com.ralrofen.common.data.entity.PreviewCaptionEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.CancelTimeLineBlogPicturePreviewDialogEvent
import com.ralrofen.common.event.LikeTimeLineBlogEvent
import com.ralrofen.common.event.LuxyCaptionEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.drag.DragView
import com.ralrofen.common.widget.drag.DragViewGroup
import com.ralrofen.libs.extend.Otherwise
import com.ralrofen.libs.extend.WithData
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.UIHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Random

/**
 * The callbacks run from the buttons, and dismiss receives the page index shown when the dialog
 * closed. The entity's like count, caption lists and caption fields are changed in place, so
 * whoever holds the same object sees the edits.
 */
class PictureWithCaptionDialog(
  context: Context,
  private val data: PreviewCaptionEntity = PreviewCaptionEntity(""),
  private val index: Int = 0,
  private val report: () -> Unit = {},
  private val delete: () -> Unit = {},
  private val like: () -> Unit = {},
  private val comment: () -> Unit = {},
  private val block: () -> Unit = {},
  private val editPreview: Boolean = true,
  private val dismiss: (Int) -> Unit = {}
) : Dialog(context, R.style.PicturePreviewDialog) {
  private lateinit var vp: ViewPager2
  private lateinit var ivClose: ImageView
  private lateinit var tvLike: TextView
  private lateinit var tvComment: TextView
  private lateinit var ivLike: ImageView
  private lateinit var ivComment: ImageView
  private lateinit var ivReport: ImageView
  private lateinit var llCaptionGroup: LinearLayout
  private lateinit var tvEditCaption: TextView
  private lateinit var ivAddCaption: ImageView
  private lateinit var tvNext: TextView
  private lateinit var tvLikeCount: TextView
  private lateinit var tvCommentCount: TextView
  // initView must run before initListener because the listeners touch the lateinit views. The
  // window is stretched to match parent after the content view is set.
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(UIHelper.inflate(context, R.layout.dialog_caption_picture_preview))
    window?.let {
      it.attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
      it.attributes.height = ViewGroup.LayoutParams.MATCH_PARENT
    }
    initView()
    initListener()
    // Runs on every dismissal, including those from close, next and comment, and reads the pager's
    // page at that moment.
    setOnDismissListener {
      dismiss.invoke(vp.currentItem)
    }
  }

  // For like and comment, the post owner acts at once, while anyone else goes through needVerify
  // first. Comment dismisses before its callback, so the dismiss callback gets the page index
  // before comment runs.
  private fun initListener() {
    tvLike.click {
      if (data.userId == UserManager.getInstance().user?.userId) {
        like.invoke()
      } else {
        needVerify(context) {
          like.invoke()
        }
      }
    }
    ivLike.click {
      if (data.userId == UserManager.getInstance().user?.userId) {
        like.invoke()
      } else {
        needVerify(context) {
          like.invoke()
        }
      }
    }
    tvComment.click {
      if (data.userId == UserManager.getInstance().user?.userId) {
        dismiss()
        comment.invoke()
      } else {
        needVerify(context) {
          dismiss()
          comment.invoke()
        }
      }
    }
    ivComment.click {
      if (data.userId == UserManager.getInstance().user?.userId) {
        dismiss()
        comment.invoke()
      } else {
        needVerify(context) {
          dismiss()
          comment.invoke()
        }
      }
    }
    ivReport.click {
      showBottomDialog(data, context)
    }
    ivClose.click {
      dismiss()
    }
    ivAddCaption.click {
      openAddCaption()
    }
    tvEditCaption.click {
      openAddCaption()
    }
    tvNext.click {
      dismiss()
    }
  }

  // Allows at most 10 captions per picture; for example, a current page already holding 10 shows
  // the full-tag toast and opens nothing. If the current page lies beyond the list, no limit is
  // checked and the chooser still opens.
  private fun openAddCaption() {
    val path = vp.currentItem
    if (data.captionWithPictureUrls.size > path && data.captionWithPictureUrls[path].data.size >= 10) {
      ToastUtils.textToast(context.getString(R.string.label_caption_full_tag_warn))
      return
    }
    context.startActivity(Intent(context, ChooseLuxuryCaptionActivity::class.java))
  }

  private fun initView() {
    vp = findViewById(R.id.vp)
    ivClose = findViewById(R.id.iv_close)
    tvLike = findViewById(R.id.tvLike)
    tvComment = findViewById(R.id.tvComment)
    ivLike = findViewById(R.id.ivLike)
    ivComment = findViewById(R.id.ivComment)
    ivReport = findViewById(R.id.iv_report)
    llCaptionGroup = findViewById(R.id.llCaptionGroup)
    tvEditCaption = findViewById(R.id.tvEditCaption)
    ivAddCaption = findViewById(R.id.ivAddCaption)
    tvNext = findViewById(R.id.tvNext)
    tvLikeCount = findViewById(R.id.tvLikeCount)
    tvCommentCount = findViewById(R.id.tvCommentCount)
    val tvIndicator: TextView = findViewById(R.id.tv_indicator)
    // Like and comment counts are hidden while they are zero.
    tvCommentCount.visible(data.commentCnt > 0)
    tvCommentCount.text = data.commentCnt.toString()
    tvLikeCount.visible(data.likeCnt > 0)
    tvLikeCount.text = data.likeCnt.toString()
    // In both modes, the indicator reads "index + 1 / size" only when there is more than one
    // picture. For example, 3 pictures opened at index 0 give "1 / 3", while a single picture or
    // an empty list hides it.
    if (editPreview) {
      (if (data.captionWithPictureUrls.isNotEmpty() && data.captionWithPictureUrls.size > 1) Otherwise else WithData(View.GONE)).let {
        when (it) {
          is Otherwise -> {
            tvIndicator.text = "${index + 1} / ${data.captionWithPictureUrls.size}"
            tvIndicator.visibility = View.VISIBLE
          }

          is WithData -> {
            tvIndicator.visibility = it.data
          }
        }
      }

    } else {
      (if (data.captionWithPictureUrls.isNotEmpty() && data.captionWithPictureUrls.size > 1) Otherwise else WithData(View.GONE)).let {
        when (it) {
          is Otherwise -> {
            tvIndicator.text = "${index + 1} / ${data.captionWithPictureUrls.size}"
            tvIndicator.visibility = View.VISIBLE
          }

          is WithData -> {
            tvIndicator.visibility = it.data
          }
        }
      }
    }
    // The adapter holds the same caption-with-picture objects as data, so later additions and
    // coordinate changes appear in both.
    vp.adapter = DialogPicturePagerAdapter().apply {
      addData(this@PictureWithCaptionDialog.data.captionWithPictureUrls)
    }
    vp.offscreenPageLimit = 1
    vp.setCurrentItem(index, false)
    // Updates the indicator text on every page change, even when the indicator is hidden.
    vp.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
      override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        tvIndicator.text = "${position + 1} / ${data.captionWithPictureUrls.size}"
      }
    })
    // Edit mode swaps the social controls for the caption controls and the next button.
    if (editPreview) {
      tvLike.gone()
      tvComment.gone()
      ivLike.gone()
      ivComment.gone()
      ivReport.gone()
      ivClose.invisible(true)
      llCaptionGroup.visible()
      tvNext.visible()
      tvLikeCount.gone()
    } else {
      llCaptionGroup.gone()
      // A liked value of 1 marks the heart as selected.
      ivLike.isSelected = data.liked == 1
      data.userId.apply {
        val me = data.userId == UserManager.getInstance().user?.userId

        // The owner gets the delete icon but the view is hidden for them; other users see the more
        // icon.
        ivReport.setImageResource(if (me) R.drawable.ic_delete else R.drawable.icon_more)
        ivReport.visible(!me)
      }
      tvNext.gone()
    }
  }

  // The owner's menu holds only delete, while others get block and report. Either builder then
  // gets a cancel button and is shown.
  private fun showBottomDialog(it: PreviewCaptionEntity, context: Context) {
    (if (it.userId == UserManager.getInstance().user?.userId) WithData(
      MoreDialog.Builder(context)
        .addDeleteItem {
          delete.invoke()
        }
    ) else Otherwise).let {
      when (it) {
        is Otherwise -> {
          MoreDialog.Builder(context)
            .addBlockItem {
              block.invoke()
            }
            .addReportItem {
              report.invoke()
            }
        }

        is WithData -> {
          it.data
        }
      }
    }.cancelButton().build().show()
  }

  // Registers for events only after the dialog is shown; dismiss unregisters.
  override fun show() {
    super.show()
    EventBusHelper.register(this)
    Flog.e("lifeCycle dialog", "show==" + javaClass.name)

  }

  // Only acts for this post. It sets the heart and moves the count by one, so 4 likes become 5 on
  // a like. The count is hidden once it reaches 0.
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onEvent(event: LikeTimeLineBlogEvent) {
    if (event.timeLineBlogId == data.timeLineBlogId) {
      ivLike.isSelected = event.liked
      if (event.liked) {
        data.likeCnt += 1
      } else {
        data.likeCnt -= 1
      }
      tvLikeCount.visible(data.likeCnt != 0)
      tvLikeCount.text = data.likeCnt.toString()
    }
  }

  // Closes the dialog when asked to cancel the preview of this same post.
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onEvent(event: CancelTimeLineBlogPicturePreviewDialogEvent) {
    if (event.timeLineBlogId == data.timeLineBlogId) {
      dismiss()
    }
  }

  // Closes the dialog when the post's author is reported as blocked.
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onEvent(event: UpdateUserStateEvent) {
    if (event.isBlocked == 1 && data.userId == event.userId) {
      dismiss()
    }
  }

  // Appends the caption to the current page only, and does nothing if that page is outside the
  // list.
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onEvent(event: LuxyCaptionEvent) {

    when (val adapter = vp.adapter) {
      is DialogPicturePagerAdapter -> {
        val path = vp.currentItem
        if (data.captionWithPictureUrls.size <= path) {
          return
        }
        val captionStr = event.captionStr
        // random vertical position between 10% and 89%
        val y = (Random().nextInt(80).plus(10)) / 100.0f
        val x = 0.05f
        val caption = LuxyCaption(x, y, captionStr)
        Flog.e("caption,x-y" + caption.xCoordinate + "-" + caption.yCoordinate)
        data.captionWithPictureUrls[path].data.add(caption)
        // Rebinds every page, which rebuilds each page's caption views from data.
        adapter.notifyDataSetChanged()
      }
    }
  }

  inner class DialogPicturePagerAdapter(
  ) : BaseQuickAdapter<LuxyCaptionWithPicture, BaseViewHolder>(R.layout.item_picture_caption_review) {

    /**
     * Rebuilds one page: it loads the picture, sizes the caption container after layout, wires
     * zoom and tap behaviour in view mode, and re-creates one drag view per caption.
     */
    override fun convert(holder: BaseViewHolder, item: LuxyCaptionWithPicture) {
      val me = item.isFromMe
      val photoView: PhotoView = holder.getView(R.id.pv)
      val flRoot: DragViewGroup = holder.getView(R.id.flRoot)
      photoView.load(
        item.path
      )
      // Read right after the load call; a zero or wider-than-screen value falls back to the screen
      // width in the posted block.
      val screenWidth = (photoView.displayRect.right - photoView.displayRect.left).toInt() - 0
      // Posted so that the measured heights of the caption bar and close button are available.
      photoView.post {
        val layoutParams = flRoot.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.width = screenWidth
        if (layoutParams.width > ScreenUtil.screenWidth || layoutParams.width == 0) {
          layoutParams.width = ScreenUtil.screenWidth
        }
        // Keeps the picture's aspect ratio; for example, a screen width of 1080 and an 800x600
        // picture give a height of 810. A missing width falls back to the screen height.
        if (item.width > 0) {
          layoutParams.height = layoutParams.width * item.height / item.width
        } else {
          layoutParams.height = ScreenUtil.screenHeight
        }

        if (editPreview) photoView.isEnabled = false
        val allowHeight = ScreenUtil.screenHeight - llCaptionGroup.measuredHeight
        // If the container won't fit beside the toolbar, close button and caption bar, it fills
        // the parent, with margins equal to the close button and caption bar heights.
        if (layoutParams.height > allowHeight - ivClose.measuredHeight - ScreenUtil.getToolbarHeight(context)) {
          layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
          layoutParams.topMargin = ivClose.measuredHeight
          layoutParams.bottomMargin = llCaptionGroup.measuredHeight
        } else {
          layoutParams.topMargin = 0
          layoutParams.bottomMargin = 0
        }
        // 在这里修改flRoot的布局
        flRoot.layoutParams = layoutParams
        // In view mode, captions show only at scale 1, unless the user hid them by tapping (tag
        // "0"); zooming in hides them.
        if (editPreview.not()) photoView.setOnMatrixChangeListener {
          Flog.e("Matrix change: left:" + it.left + ", top:" + it.top + ", right:" + it.right + ", bottom:" + it.bottom)
          if (photoView.scale == 1f) {
            if (photoView.tag == "0") return@setOnMatrixChangeListener
            flRoot.visible()
          } else flRoot.gone()
        }
        // At scale 1 a tap toggles the tag between "0" (hidden) and "1" (shown); a null tag counts
        // as shown, so the first tap hides.
        if (editPreview.not()) photoView.setOnClickListener {
          if (photoView.scale == 1f) {
            if (photoView.tag == "1" || photoView.tag == null) {
              photoView.tag = "0"
              flRoot.gone()
            } else {
              photoView.tag = "1"
              flRoot.visible()
            }
          }
        }
        // Cleared first because rebinding reuses the container, and old drag views would otherwise
        // pile up.
        flRoot.removeAllViews()
        item.data.forEach { caption ->
          val dragView = (UIHelper.inflate(context, R.layout.item_drag) as DragView)
          // On the user's own pictures, an empty hashtag is filled from the pending one, which
          // changes the entity itself.
          if (me && caption.hashtag.isEmpty()) {
            caption.hashtag = caption.hashtagPending
          }
          dragView.setCaption(caption, editPreview)
          // Stores the dragged position as a fraction of the container size, so it holds whatever
          // size the container takes.
          dragView.addMoveChangeListener { x, y ->
            Flog.e("dragView x-y:" + x + "-" + y + (y / ScreenUtil.screenHeight))
            caption.yCoordinate = (y / flRoot.measuredHeight).toFloat()
            caption.xCoordinate = (x / flRoot.measuredWidth).toFloat()
          }
          val layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
          )
          Flog.e("int xRatio:" + caption.xCoordinate + ", yRatio" + caption.yCoordinate)
          dragView.layoutParams = layoutParams
          flRoot.addDrawView(dragView)
        }
      }
    }
  }

  // Unregisters before the base dismiss, so no event reaches a closed dialog; the dismiss listener
  // then reports the page.
  override fun dismiss() {
    EventBusHelper.unregister(this)
    super.dismiss()
  }
}
