/*
 * Shows a full-screen dialog that pages through a timeline blog's pictures and offers like,
 * comment and report, delete or block actions on that blog. onCreate builds the pager at the
 * requested picture and wires each button to the constructor callbacks. show() registers the
 * dialog on the event bus and dismiss() unregisters it, so the event handlers only react while the
 * dialog is open. Like events update the like button and count in place, while cancel and block
 * events close the dialog. Every way of closing ends in the dismiss listener, which passes the
 * last viewed page to the dismiss callback.
 */
package com.ralrofen.common.widget.preview

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.chrisbanes.photoview.PhotoView
import com.ralrofen.common.R
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.PreviewTimeLineBlogEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.CancelTimeLineBlogPicturePreviewDialogEvent
import com.ralrofen.common.event.LikeTimeLineBlogEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.applyImmersion
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PicturePreviewDialog(
    context: Context,
    val data: PreviewTimeLineBlogEntity,
    private val index: Int,
    private val report: () -> Unit = {},
    private val delete: () -> Unit = {},
    val like: () -> Unit = {},
    val comment: () -> Unit = {},
    private val block: () -> Unit = {},
    private var isLikeVisible: Boolean = true,
    private var isCommitVisible: Boolean = true,
    private val dismiss: (index: Int) -> Unit = {},
) : Dialog(context, R.style.PicturePreviewDialog) {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val rootView = UIHelper.inflate(context, R.layout.dialog_picture_preview)
        setContentView(rootView)
        window?.apply {
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes.height = WindowManager.LayoutParams.MATCH_PARENT
            applyImmersion()
        }
        rootView.fixInsetsByPadding()
        val tvIndicator = rootView.findViewById<TextView>(R.id.tv_indicator)
        // The "n / total" indicator is only filled in for two or more pictures, so a single
        // picture keeps the layout's default text; for example, index 0 of 3 shows "1 / 3".
        if (data.blogMomentsPictureUrls.size >= 2) {
            tvIndicator.text =
                "${index + 1} / ${data.blogMomentsPictureUrls.size}"
        }
        val viewPager = rootView.findViewById<ViewPager2>(R.id.vp)
        val dialogAdapter = DialogPicturePagerAdapter()
        dialogAdapter.addData(data.blogMomentsPictureUrls)
        viewPager.adapter = dialogAdapter
        // Keeps every page attached, so swiping back and forth does not rebuild or reload pictures
        // already shown.
        viewPager.offscreenPageLimit = dialogAdapter.data.size
        viewPager.setCurrentItem(index, false)
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {

            @SuppressLint("SetTextI18n")
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                if (dialogAdapter.data.size >= 2) {
                    tvIndicator.text =
                        "${position + 1} / ${data.blogMomentsPictureUrls.size}"
                }

            }
        })
        commentCnt = rootView.findViewById(R.id.tv_comment_cnt)
        // Both counters are hidden when they are zero and otherwise show the raw number.
        commentCnt?.invisible(data.commentCnt == 0)
        commentCnt?.text = data.commentCnt.toString()

        likeCnt = rootView.findViewById(R.id.like_cnt)
        likeCnt?.invisible(data.likeCnt == 0)
        likeCnt?.text = data.likeCnt.toString()
        tvLike = rootView.findViewById(R.id.tv_like_title)
        tvLike?.visible(isLikeVisible)
        tvLike?.isSelected = data.liked == 1
        tvLike?.click {
            // The user's own blog is liked directly, while anyone else's blog first goes through
            // needVerify.
            if (data.userId == UserManager.getInstance().user?.userId) {
                like()
            } else {
                context.needVerify {
                    like()
                }
            }
        }
        rootView.findViewById<LinearLayout>(R.id.tv_comment_title).apply {
            visible(isCommitVisible)
            click {
                context.needVerify {
                    // The zero-argument dismiss() closes the dialog, and its dismiss listener then
                    // reports the current page before the comment callback runs.
                    dismiss()
                    comment()
                }
            }
        }
        // The report icon is only shown on other users' blogs; the icon choice and the bottom menu
        // both depend on the same ownership check.
        val isMine = data.userId == UserManager.getInstance().user?.userId
        rootView.findViewById<ImageView>(R.id.iv_report).apply {
            setImageResource(if (isMine) R.drawable.ic_delete else R.drawable.icon_more)
            click {
                showBottomDialog(data, context)
            }
            visible(!isMine)
        }
        rootView.findViewById<View>(R.id.iv_close)
            .apply {
                click {
                    dismiss()
                }
            }
        // Runs for the close button, for a tap on a photo and for the event-driven closes, so the
        // callback always gets the pager's current item.
        setOnDismissListener {
            dismiss(viewPager.currentItem)
        }
    }

    inner class DialogPicturePagerAdapter :
        BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_picture_review) {
        override fun convert(holder: BaseViewHolder, item: String) {
            holder.getView<PhotoView>(R.id.pv).apply {
                // The tap listener is set on the PhotoView attacher so that a single tap closes
                // the dialog, because PhotoView handles the zoom and pan gestures itself.
                attacher.setOnClickListener {
                    this@PicturePreviewDialog.dismiss()
                }
                load(item)
            }

        }

    }


    // Ownership is checked again here, so the menu offers delete only for the user's own blog and
    // block plus report for anyone else's.
    private fun showBottomDialog(data: PreviewTimeLineBlogEntity, context: Context) {
        val isMine = data.userId == UserManager.getInstance().user?.userId
        val builder = MoreDialog.Builder(context)
        if (isMine) {
            builder.addDeleteItem {
                delete()
            }
        } else {
            builder.addBlockItem {
                block()
            }
            builder.addReportItem {
                report()
            }
        }

        builder.cancelButton().build().show()
    }

    override fun show() {
        super.show()
        // Registration happens after super.show(), so onCreate has already assigned the views that
        // the handlers touch.
        EventBusHelper.register(this)
        Flog.e("lifeCycle dialog", "show==" + this.javaClass.name)
    }

    // These views are assigned in onCreate and read later by the like event handler.
    private var commentCnt: TextView? = null
    private var likeCnt: TextView? = null
    private var tvLike: LinearLayout? = null
    // A like event for this blog toggles the button and moves the count by one; for example, a
    // count of 0 with liked true becomes 1 and the counter appears.
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LikeTimeLineBlogEvent) {
        if (event.timeLineBlogId == data.timeLineBlogId) {
            tvLike?.isSelected = event.liked
            if (event.liked) {
                data.likeCnt++
            } else {
                data.likeCnt--
            }
            likeCnt?.invisible(data.likeCnt == 0)
            likeCnt?.text = data.likeCnt.toString()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CancelTimeLineBlogPicturePreviewDialogEvent) {
        if (event.timeLineBlogId == data.timeLineBlogId) {
            dismiss()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateUserStateEvent) {
        // Closes the dialog when the blog's author is reported as blocked, that is when isBlocked
        // equals 1.
        if (event.isBlocked == 1 && data.userId == event.userId) {
            dismiss()
        }
    }

    override fun dismiss() {
        // Unregistering here pairs with the registration in show(), so the bus no longer calls a
        // closed dialog.
        EventBusHelper.unregister(this)
        super.dismiss()
    }
}
