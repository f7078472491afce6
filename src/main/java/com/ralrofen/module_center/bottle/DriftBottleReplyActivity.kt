/*
 * Shows one drift-bottle conversation as a chat screen and lets the current user reply to it.
 * initView reads the bottle from the intent, puts the bottle itself first in the message list,
 * then requests the comment list and the other user's profile; sending a reply makes a third
 * request. Each request reports back through lambda properties handed to a subscriber. messages is
 * the one list the adapter was given in init, so every change edits it in place and is then
 * followed by processShowTime and notifyDataSetChanged. EventBus events keep other screens in
 * step: this screen posts count and pin-top updates, and it closes itself on delete or block
 * events for the same bottle or user.
 */
package com.ralrofen.module_center.bottle

import com.alibaba.android.arouter.facade.annotation.Route
import android.graphics.Bitmap
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.Transformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.SoftKeyBoardListener
import com.ralrofen.common.data.entity.DraftBottleEntity
import com.ralrofen.common.data.entity.DraftBottleReplyEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.DraftBottleEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.net.subscriber.HttpResultSubscriberExt
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.widget.preview.AddPicturePreviewDialog
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.glideTransform.CustomRoundedCorners
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.LifecycleHandler
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.module_center.R
import java.util.ArrayList
import java.util.Date
import kotlin.math.abs
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/tabAppCenter/draftReply")
class DriftBottleReplyActivity : BaseActivity() {
    /**
     * Set from the intent in initView and may be replaced by a matching update event. The adapter
     * reads its anonymity and icon fields each time it binds a row, so any replacement needs a
     * redraw.
     */
    internal lateinit var draftBottleEntity: DraftBottleEntity
    private var softKeyBoardListener: SoftKeyBoardListener? = null
    /**
     * Stays false until the profile request succeeds. It is passed to the settings screen and, in
     * the picture preview, decides whether the report action is offered for the other user's
     * pictures.
     */
    var userAvailable = false

    private val back: ImageView by bind(R.id.back)
    internal val avatar: ImageView by bind(R.id.avatar)
    private val name: TextView by bind(R.id.name)
    private val more: ThemeImageView by bind(R.id.more)
    private val recycler: RecyclerView by bind(R.id.recycler)
    private val etInput: EditText by bind(R.id.etInput)
    private val send: TextView by bind(R.id.btnSend)
    private val tvTopTip: TextView by bind(R.id.tvTopTip)
    private val tvBottomTip: TextView by bind(R.id.tvBottomTip)
    private val llInputLayout: LinearLayout by bind(R.id.inputLayout)

    override val layoutId: Int
        get() = R.layout.activity_drift_reply

    /**
     * Shared by reference with the adapter through setNewInstance, so it must be changed in place
     * and never reassigned, or the adapter would keep drawing the old list.
     */
    private var messages: MutableList<DraftBottleReplyEntity> = mutableListOf()
    private var bottleMessageAdapter: BottleMessageAdapter

    private var userEntity = UserEntity()

    /**
     * Scratch holder for the message before the one being timed in processShowTime; nothing reads
     * it outside that loop.
     */
    private var preEntity = DraftBottleReplyEntity()

    /**
     * Runs at construction, before initView. The adapter is therefore bound to messages before the
     * RecyclerView exists, and initView only has to attach it.
     */
    init {
        bottleMessageAdapter = BottleMessageAdapter()
        bottleMessageAdapter.setNewInstance(messages)
    }

    override fun initView() {
        // The cast throws if the extra is missing or of another type, and descr!! below throws if
        // the bottle has no text. The caller must pass a complete bottle under this key.
        draftBottleEntity =
            intent.getSerializableExtra("key_bottle_draft") as DraftBottleEntity
        // The bottle's own text and picture become message 0. Comments loaded later are appended
        // after it, so the conversation always opens with the original bottle.
        messages.add(
            0,
            DraftBottleReplyEntity().apply {
                picture = draftBottleEntity.bottlePicture
                descr = draftBottleEntity.descr!!
                ownerId = draftBottleEntity.ownerId
                timestamp = draftBottleEntity.timestamp
            }
        )
        back.click {
            finish()
        }
        // The header shows the other side. When the current user owns the bottle, that is the
        // receiver, so the receiver's anonymity flag picks between the fixed icon resource and the
        // loaded bottle icon; otherwise the owner's flag does.
        if (draftBottleEntity.isSelfOwner) {
            if (draftBottleEntity.receiverAnonymous == "1") {
                avatar.setImageResource(draftBottleEntity.receiverAnonymousIcon)
            } else {
                avatar.load(
                    draftBottleEntity.bottleIcon?.url,
                    "option_circle"
                )
            }
        } else {
            if (draftBottleEntity.ownerAnonymous == "1") {
                avatar.setImageResource(draftBottleEntity.ownerAnonymousIcon)
            } else {
                avatar.load(
                    draftBottleEntity.bottleIcon?.url,
                    "option_circle"
                )
            }
        }
        // The profile can only be opened when the other side is not anonymous
        if (if (draftBottleEntity.isSelfOwner) {
                draftBottleEntity.receiverAnonymous != "1"
            } else {
                draftBottleEntity.ownerAnonymous != "1"
            }
        ) {
            avatar.click {
                goProfile(null, draftBottleEntity.otherId, 0, null, "bottle", 0, null, true)
            }
            name.click {
                goProfile(null, draftBottleEntity.otherId, 0, null, "bottle", 0, null, true)
            }
        }
        name.text = draftBottleEntity.otherName
        // Greyed out and disabled until getUserProfileComplete enables it, so the settings screen
        // never opens before userAvailable has been set by the profile request.
        more.isEnabled = false
        more.setFixedColor(color(com.ralrofen.common.R.color.color_f4f4f4))
        more.click {
            go("/tabAppCenter/draftReplySetting") {
                withSerializable("key_bottle_draft", draftBottleEntity)
                withBoolean("key_user_available", userAvailable)
            }
        }
        send.click {
            postComment()
        }
        etInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence,
                start: Int,
                before: Int,
                count: Int
            ) {
            }

            // Sending is only possible when the text has something other than whitespace. For
            // example, "   " leaves the button disabled and in the sub-theme colour.
            override fun afterTextChanged(s: Editable) {
                val input = etInput.text
                if (input.trim().isNotEmpty()) {
                    send.isEnabled = true
                    send.setTextColor(color(com.ralrofen.common.R.color.text_theme))
                } else {
                    send.isEnabled = false
                    send.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
                }
            }
        })
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = bottleMessageAdapter
        // The comment list and the profile are requested one after the other without waiting, and
        // their callbacks may return in either order.
        getCommentList()
        getUserProfile()
        initSoftKeyBordListener()
        EventBusHelper.register(this)
    }

    private fun initSoftKeyBordListener() {
        // The first callback receives the keyboard height but ignores it. It only scrolls so the
        // last message stays in view while the keyboard is open; the second callback does nothing.
        softKeyBoardListener = SoftKeyBoardListener(this, { height ->
            scrollToBottom(
                recycler.layoutManager as LinearLayoutManager, messages.size - 1
            )
        }, { })
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Hides the keyboard on a touch outside the input and the send button, then still passes
        // the event on so normal touch handling goes ahead.
        hideInputWhenTouchOtherView(this, ev, mutableListOf(etInput, send))
        return super.dispatchTouchEvent(ev)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DraftBottleEvent) {
        // Only events for this conversation, matched by relevanceId, are acted on. A delete closes
        // the screen; an update swaps in the new entity and redraws the rows, because avatars
        // depend on its anonymity fields.
        if (event.draftBottleEntity.relevanceId == draftBottleEntity.relevanceId) {
            if (event.type == "type_draft_delete") {
                finish()
            } else if (event.type == "type_draft_update") {
                draftBottleEntity = event.draftBottleEntity
                bottleMessageAdapter.notifyDataSetChanged()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // Closes the screen when the other user of this conversation is reported as blocked
        // (isBlocked == 1). Other users and other states are ignored.
        if (event.userId == draftBottleEntity.otherId
            && event.isBlocked == 1
        ) {
            finish()
        }
    }

    override fun onDestroy() {
        // Pairs with the register call at the end of initView, so the subscriber methods stop
        // receiving events once the activity is gone.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

    // A message shows its time when it comes more than about three minutes after the previous one
    private fun processShowTime(it: MutableList<DraftBottleReplyEntity>) {
        // Timestamps are seconds kept as strings; null counts as "0". The gap is turned into
        // milliseconds and compared with 180001. For example, a gap of 200 s gives 200000 and
        // shows the time, while 120 s gives 120000 and hides it. The first message and any message
        // after one with no timestamp always show it. A single-message list marks that message and
        // returns at once.
        it.forEachIndexed { i, e ->
            if (it.size == 1) {
                e.showTime = 1
                return
            }
            if (0 == i) {
                preEntity = DraftBottleReplyEntity()
                e.showTime = 1
            } else {
                preEntity = it[i - 1]
                val timestamp = (e.timestamp ?: "0").toLong()
                val preTimestamp = (preEntity.timestamp ?: "0").toLong()
                Flog.e("||||||||||||||||||||NEW", "${e.descr}")
                if (preTimestamp == 0L) {
                    e.showTime = 1
                } else if (abs(timestamp - preTimestamp) * 1000 > 30 * 60 * 100 + 1) {
                    e.showTime = 1
                } else {
                    e.showTime = 0
                }
            }
        }
    }

    /**
     * Handed to the subscriber as a function value; errors are passed on to handleError with no
     * extra handling here.
     */
    private val getCommentListError = fun(it: ApiException) {
        handleError(it, null, null)
    }

    private val getCommentListComplete = fun() {
    }

    /**
     * This property shares its name with the getCommentList function but is a separate lambda. The
     * function passes it to the subscriber, which calls it with the loaded comments.
     */
    private val getCommentList =
        fun(list: MutableList<DraftBottleReplyEntity>) {
            messages.addAll(list)
            processShowTime(messages)
            bottleMessageAdapter.notifyDataSetChanged()
            // Opening the conversation counts as reading it, so the unseen count is cleared here
            // and a count event is posted so other screens can update their badge for this bottle.
            draftBottleEntity.unSeeCnt = "0"
            EventBusHelper.post(
                DraftBottleEvent(
                    draftBottleEntity, "type_draft_count"
                )
            )
            scrollToBottom(
                recycler.layoutManager as LinearLayoutManager, messages.size - 1
            )
        }

    private fun getCommentList() {
        // Loads every comment for this bottle's relevanceId on an IO thread; the result comes back
        // on the main thread with the loading indicator shown.
        ApiService.api.getBottleCommentList(draftBottleEntity.relevanceId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    null,
                    getCommentList,
                    getCommentListError,
                    getCommentListComplete
                )
            )
    }

    private val postCommentError = fun(it: ApiException) {
        handleError(it, null, null)
    }

    private val postCommentComplete = fun() {
    }

    /**
     * Success callback for a reply. The string it receives is stored as the new message's
     * commentId, and the message is built locally instead of being reloaded from the server. It
     * reads etInput again, so the input must still hold the sent text until this runs; the text is
     * cleared only after the message is added.
     */
    private val postComment =
        fun(it: String) {
            draftBottleEntity.lastMessage = etInput.text.trim().toString()
            messages.add(
                DraftBottleReplyEntity().apply {
                    descr = etInput.text.trim().toString()
                    ownerId = UserManager.getInstance().user!!.userId
                    // Stored in seconds, matching the server's timestamps, so processShowTime and
                    // the row's time label treat local and loaded messages alike.
                    timestamp = (System.currentTimeMillis() / 1000).toString()
                    commentId = it
                }
            )
            etInput.text.clear()
            processShowTime(messages)
            bottleMessageAdapter.notifyDataSetChanged()
            // Tells other screens that this conversation has new activity, passing the updated
            // lastMessage with the entity.
            EventBusHelper.post(
                DraftBottleEvent(
                    draftBottleEntity,
                    "type_draft_update_pin_top"
                )
            )
            scrollToBottom(
                recycler.layoutManager as LinearLayoutManager, messages.size - 1
            )
        }

    private fun postComment() {
        // The keyboard is hidden before the request starts. The same trimmed text is read again
        // when the success callback builds the local message.
        hiddenInputMethod(this)
        ApiService.api.replyBottleComment(
            draftBottleEntity.relevanceId, etInput.text.trim().toString()
        ).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(
                HttpResultSubscriberExt(
                    this,
                    postComment,
                    postCommentError,
                    postCommentComplete,
                    "comment_id"
                )
            )
    }

    /**
     * Only the four block or unavailable codes change the screen: the server message goes to the
     * top tip, a fixed tip to the bottom, and the input row is hidden so no reply can be typed.
     * Any other error code leaves the screen as it is.
     */
    private val getUserProfileError = fun(it: ApiException) {
        val code = it.code
        if (code == ErrorCode.ERROR_YOU_BLOCKED.code
            || code == ErrorCode.ERROR_BLOCKED_YOU.code
            || code == ErrorCode.ERROR_UNAVAILABLE_USER.code
            || code == ErrorCode.ERROR_USER_IS_UNAVAILABLE.code
        ) {
            userAvailable = false
            tvTopTip.text = it.message
            tvTopTip.visible(true)
            tvBottomTip.text = string(R.string.bottle_user_unavailable_tips, "ExampleApp")
            tvBottomTip.visible(true)
            llInputLayout.gone()
        }
    }
    /**
     * Lets the settings button work once the profile request has finished, whatever value
     * userAvailable ended up with.
     */
    private val getUserProfileComplete = fun() {
        more.isEnabled = true
        more.setFixedColor(color(com.ralrofen.common.R.color.text_theme))
    }
    private val getUserProfile =
        fun(it: UserEntity) {
            userEntity = it
            userAvailable = true
        }

    private fun getUserProfile() {
        ApiService.api.getProfileInfo(draftBottleEntity.otherId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    null,
                    getUserProfile,
                    getUserProfileError,
                    getUserProfileComplete
                )
            )
    }

    private fun scrollToBottom(layoutManager: LinearLayoutManager, lastItemPosition: Int) {
        // Jumps to the top first, then after 200 ms places the target item 500 px from the top.
        // The delay gives the list time to lay out new rows. For example, with 5 messages the call
        // passes 4 and item 4 ends up 500 px down.
        layoutManager.scrollToPositionWithOffset(0, 0)
        LifecycleHandler(this).postDelayed({
            layoutManager.scrollToPositionWithOffset(lastItemPosition, 500)
        }, 200L)
    }

    /**
     * Chooses one of two row layouts for each message from getItemType: 1 for messages written by
     * the current user, 2 for all others, including the bottle itself when someone else owns it.
     */
    inner class BottleMessageAdapter : BaseProviderMultiAdapter<DraftBottleReplyEntity>() {

        init {
            addItemProvider(
                BaseCommentAdapter(
                    1,
                    R.layout.item_drift_reply_self
                )
            )
            addItemProvider(
                BaseCommentAdapter(
                    2,
                    R.layout.item_drift_reply_other
                )
            )
        }

        override fun getItemType(data: List<DraftBottleReplyEntity>, position: Int): Int {
            // If no user is logged in, the right side is null, so every message is drawn with the
            // other-side layout.
            return if (data[position].ownerId == UserManager.getInstance().user?.userId) {
                1
            } else {
                2
            }
        }
    }

    fun userReport() {
        // Offers only a report action. It opens the report screen for the other user with type "3"
        // and hides the block option when that user is anonymous.
        MoreDialog.Builder(this)
            .addReportItem {
                go("/setting/report_feedback", this@DriftBottleReplyActivity) {
                    withString("user_id", draftBottleEntity.otherId)
                    withString("type_report", "3")
                    withBoolean("hide_block", draftBottleEntity.otherAnonymous)
                }
            }
            .cancelButton().build()
            .show()
    }

    /**
     * One provider serves both row kinds. itemViewType 1 or 2 picks the layout and, inside convert
     * and photoOption, which side's avatar and picture corners are used.
     */
    open inner class BaseCommentAdapter(override val itemViewType: Int, override val layoutId: Int) :
        BaseItemProvider<DraftBottleReplyEntity>() {
        /**
         * Built again on each read: a centre crop plus rounded corners of 6 dp, with the first
         * corner argument set to 0 for other-side rows and the second for own rows, so the
         * unrounded corner differs between the two sides.
         */
        private val photoOption: MultiTransformation<Bitmap>
            get() {
                val radius = 6.dp2Px()
                val multiple = ArrayList<Transformation<Bitmap>>()
                multiple.add(CenterCrop())
                if (itemViewType == 2) {
                    multiple.add(CustomRoundedCorners(0, radius, radius, radius))
                } else {
                    multiple.add(CustomRoundedCorners(radius, 0, radius, radius))
                }
                return MultiTransformation(multiple)
            }

        private val imageMaxPix = 600

        /**
         * Fits a picture into a 600 px box while keeping its aspect ratio. A missing or
         * non-positive size gives 600 x 600. The longer side keeps its own length only when it
         * lies between 301 and 600 px; otherwise it becomes 600. For example, 400 x 200 stays 400
         * x 200, 1200 x 600 becomes 600 x 300, and 200 x 100 is scaled up to 600 x 300.
         */
        private fun pairWidthAndHeight(width: Int = 0, height: Int = 0): Pair<Int, Int> {
            if (width <= 0 || height <= 0) {
                return Pair(imageMaxPix, imageMaxPix)
            }
            var targetWidth = imageMaxPix
            var targetHeight = imageMaxPix
            if (width >= height) {
                if (width <= imageMaxPix && width > 300) {
                    targetWidth = if (width < imageMaxPix / 2) imageMaxPix / 2 else width
                }
                targetHeight = targetWidth * height / width
            } else {
                if (height <= imageMaxPix && height > 300) {
                    targetHeight = if (height < imageMaxPix / 2) imageMaxPix / 2 else height
                }
                targetWidth = width * targetHeight / height
            }
            return Pair(targetWidth, targetHeight)
        }

            override fun convert(helper: BaseViewHolder, item: DraftBottleReplyEntity) {
                helper.getView<TextView>(R.id.comment).text = item.descr

                helper.getView<TextView>(R.id.tvSystemMessage).apply {
                    // Appending "000" turns the seconds string into milliseconds for Date. The
                    // label appears only on rows that processShowTime marked and that have a
                    // timestamp.
                    if (item.showTime == 1 && item.timestamp != null) {
                        visible()
                        text = DateUtils.transformMessageTime(
                            Date(item.timestamp!!.plus("000").toLong())
                        )
                    } else gone()
                }
                if (item.picture != null) {
                    helper.getView<View>(R.id.space).visible()
                    helper.getView<ImageView>(R.id.image).apply {
                        visible()
                        val (itemImageWidth2, itemImageHeight2) = pairWidthAndHeight(
                            item.picture!!.width.toInt(),
                            item.picture!!.height.toInt()
                        )

                        // The view is sized to the fitted box before loading, so the row has its
                        // final height before the image arrives, and Glide loads at that same
                        // size.
                        layoutParams = layoutParams.apply {
                            width = itemImageWidth2
                            height = itemImageHeight2
                        }
                        Glide.with(context)
                            .load(item.picture!!.url)
                            .transform(photoOption)
                            .apply(
                                RequestOptions()
                                    .override(itemImageWidth2, itemImageHeight2)
                                    .placeholder(drawable(com.ralrofen.common.R.drawable.image_upload_default))
                            ).into(this)
                        // The preview offers reporting only for the other user's pictures while
                        // that user is available; its callback opens the report dialog and returns
                        // false.
                        click {
                            AddPicturePreviewDialog(
                                this@DriftBottleReplyActivity,
                                listOf(item.picture!!.url),
                                0,
                                item.ownerId != UserManager.getInstance().user?.userId && userAvailable
                            ) {
                                userReport()
                                false
                            }.show()
                        }
                    }
                } else {
                    // Both views are hidden again because rows are recycled and may still show a
                    // picture from the message they showed before.
                    helper.getView<View>(R.id.space).gone()
                    helper.getView<View>(R.id.image).gone()
                }
                helper.getView<ImageView>(R.id.avatar).apply {
                    // Own rows show the current user's side. If the current user owns the bottle,
                    // the owner's anonymity applies; otherwise the receiver's does. Only the
                    // non-anonymous case loads the logged-in user's avatar.
                    if (itemViewType == 1) {
                        if (draftBottleEntity.isSelfOwner) {
                            if (draftBottleEntity.ownerAnonymous == "1") {
                                setImageResource(draftBottleEntity.ownerAnonymousIcon)
                            } else {
                                load(
                                    UserManager.getInstance().user?.avatar,
                                    "option_circle"
                                )
                            }
                        } else {
                            if (draftBottleEntity.receiverAnonymous == "1") {
                                setImageResource(draftBottleEntity.receiverAnonymousIcon)
                            } else {
                                load(
                                    UserManager.getInstance().user?.avatar,
                                    "option_circle"
                                )
                            }
                        }
                    } else {
                        // Tapping the other side's avatar in a row always opens the report dialog,
                        // unlike the header avatar, which opens the profile only for non-anonymous
                        // users.
                        click {
                            userReport()
                        }
                        if (draftBottleEntity.isSelfOwner) {
                            if (draftBottleEntity.receiverAnonymous == "1") {
                                setImageResource(draftBottleEntity.receiverAnonymousIcon)
                            } else {
                                load(
                                    draftBottleEntity.bottleIcon?.url,
                                    "option_circle"
                                )
                            }
                        } else {
                            if (draftBottleEntity.ownerAnonymous == "1") {
                                setImageResource(draftBottleEntity.ownerAnonymousIcon)
                            } else {
                                load(
                                    draftBottleEntity.bottleIcon?.url,
                                    "option_circle"
                                )
                            }
                        }
                    }

                }
            }
    }

}
