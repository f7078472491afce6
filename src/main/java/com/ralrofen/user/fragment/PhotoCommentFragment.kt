/*
 * Shows one profile photo with its like count and a paged list of its comments, and lets the
 * viewer post, hide, unhide and delete comments, block, unblock or report commenters, and like the
 * photo. initView reads the profile id, photo attach id, photo JSON and user JSON from the
 * arguments before handing over to super.initView, and the base list class then drives
 * createRequest, onSuccess and onRequestFinish. Every server call goes through ApiService with
 * RxUtil.ioMain and an HttpResultSubscriber, and results are broadcast as EventBus events that
 * carry the running photoCnt. photoCnt is shared state: it starts from the photo's commentCnt,
 * changes on post, delete and block removal, and is copied back into the photo before the browser
 * opens. The EventBus subscription lives from onViewCreated to onDestroyView.
 */
package com.ralrofen.user.fragment

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.LifecycleOwner

import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.ProfilePhotoCommentEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CancelLikeUserPhotoEvent
import com.ralrofen.common.event.CommentPhotoEvent
import com.ralrofen.common.event.DeleteProfilePhotoCommentEvent
import com.ralrofen.common.event.LikeUserPhotoEvent
import com.ralrofen.common.event.NewProfilePhotoCommentEvent
import com.ralrofen.common.event.ProfileHideChangeEvent
import com.ralrofen.common.event.ShowOffYourStatusForProfileChangeEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.LottieNameUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.UserHelper
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.invisible
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.ProfilePhotoCommentAdapter

import io.reactivex.Flowable

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PhotoCommentFragment : BaseListFragment<ProfilePhotoCommentEntity>() {

    /**
     * Profile whose photo is shown; it falls back to the logged-in user's id, or 0 with no user,
     * and it is sent with every request and event.
     */
    var profId: Int = 0
    /**
     * True when the shown profile is the logged-in user's; it is passed to the photo browser as
     * is_preview.
     */
    private var isSelf: Boolean = false
    private var hasDelete: Boolean = false
    /**
     * Running comment total for the photo, kept apart from the loaded list size: it starts at
     * photo.commentCnt, rises by 1 per post, falls by 1 per delete and by the removed count in
     * stateEvent.
     */
    var photoCnt = 0
    var userEntity: UserEntity? = null
    /**
     * Parsed from arguments; liked (0 or 1) and likeCnt are changed here before the server
     * answers.
     */
    private var photo = PhotoEntity()
    /**
     * Identifies the photo in the list request, like, post and delete calls and in every event
     * posted; it is empty when the argument is absent.
     */
    var photoAttachId: String = ""
    private val tvPost by bind<TextView>(R.id.tv_post)
    private val etComment by bind<EditText>(R.id.et_comment)
    private val ivHeart by bind<ImageButton>(R.id.ib_heart_backUp)
    private val tvLikeCount by bind<TextView>(R.id.tv_like_count)
    private val tvCommentCnt by bind<TextView>(R.id.tv_comment_cnt)
    private val displayPhoto by bind<ImageView>(R.id.photos)

    /**
     * Registration pairs with the unregister in onDestroyView, so the subscribers run only while
     * the view exists.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        EventBusHelper.register(this)
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_photo_comment
    }

    override fun initListView() {
        // The count label stays hidden until updateCommentCount runs after the first page loads.
        tvCommentCnt.gone()
        rvList.addLinearItemDecoration(false, dp2Px(10), false, true)
    }

    override fun createAdapter(): BaseQuickAdapter<ProfilePhotoCommentEntity, BaseViewHolder> {
        // The adapter gets the profile id and the six row callbacks; the delete lambda looks up
        // the commentId from the position at tap time.
        return ProfilePhotoCommentAdapter(profId, blockUser, reportUser, unblockUser, hideComment, unHideComment) { position ->
            deleteProfileComment(adapter.getItem(position).commentId, position)
        }
    }

    /**
     * status 2 hides and 1 unhides, as passed by hideComment and unHideComment. Only when the
     * server returns true are both hiddenByPid and the string commentStatus set to that status,
     * and then the whole list is redrawn.
     */
    private fun hideProfilePhotoComment(position: Int, status: Int) {
        val item = dataList[position] as ProfilePhotoCommentEntity
        ApiService.api.hideProfilePhotoComment(item.commentId, status).compose(RxUtil.ioMain())
            .compose(withLoading()).subscribe(
                HttpResultSubscriber(this,
                    resultFun = {
                        if (it.result) {
                            (dataList[position] as ProfilePhotoCommentEntity).hiddenByPid = status
                            (dataList[position] as ProfilePhotoCommentEntity).commentStatus =
                                status.toString()
                            adapter.notifyDataSetChanged()
                        }
                    }, errorFun = {
                        ToastUtils.textToast(it.message)
                    }))
    }

    private val hideComment: ((Int) -> Unit) = { position ->
        hideProfilePhotoComment(position, 2)
    }
    private val unHideComment: ((Int) -> Unit) = { position ->
        hideProfilePhotoComment(position, 1)
    }

    /**
     * Counts only the comments loaded in the adapter, not photoCnt. With 1 comment the singular
     * string is used; with 3, the plural string is formatted with 3; with 0 the label is hidden.
     */
    private fun updateCommentCount() {
        val size = adapter.data.size
        tvCommentCnt.visible(adapter.data.isNotEmpty())
        if (size == 1) {
            tvCommentCnt.text = string(com.ralrofen.common.R.string.comment_count)
        } else {
            tvCommentCnt.text = string(com.ralrofen.common.R.string.comment_counts, size)
        }
    }

    /**
     * profId and photoAttachId must already be set by initView, since both go into every page
     * request.
     */
    override fun createRequest(): Flowable<HttpResult<List<ProfilePhotoCommentEntity>>> {
        return ApiService.api.getProfilePhotoComments(profId, photoAttachId, pageNum)
    }

    override fun onSuccess(list: List<ProfilePhotoCommentEntity>, pageNum: Int) {
        super.onSuccess(list, pageNum)
        updateCommentCount()
    }

    override fun onRequestFinish() {
        super.onRequestFinish()
        // The comment box is disabled in initView and unlocked here, after the first request
        // completes.
        etComment.isEnabled = true
    }

    override fun initView(parent: View) {
        // The logged-in user's id is parsed to Int as the default, and key_profile_id in the
        // arguments overrides it.
        var profileId =
            UserManager.getInstance().user?.userId?.toInt() ?: 0
        arguments?.run {
            profileId = getInt("key_profile_id", profileId)
        }
        profId = profileId
        isSelf = profId.toString() == UserManager.getInstance().user?.userId
        arguments?.getBoolean("key_from_preview", false)
        photoAttachId = arguments?.getString("key_attach_id") ?: ""
        val photoString = arguments?.getString("key_photo") ?: "{}"
        val userString = arguments?.getString("user_entity") ?: "{}"
        userEntity = JsonUtil.fromJson(userString, UserEntity::class.java)
        // An empty string or the literal "null" is replaced by "{}", so fromJson always receives
        // an object literal.
        val photoJson = if (photoString.isNotEmpty() && photoString != "null") {
            photoString
        } else "{}"
        photo = JsonUtil.fromJson(photoJson, PhotoEntity::class.java)
        displayPhoto.load(photo.url, "option_normal")
        displayPhoto.click {
            jumpBrowser()
        }
        // Seeded before super.initView, so later increments and decrements start from the photo's
        // own count.
        photoCnt = photo.commentCnt
        super.initView(parent)
        etComment.isEnabled = false
        etComment.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                p0: CharSequence?,
                p1: Int,
                p2: Int,
                p3: Int
            ) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun afterTextChanged(p0: Editable?) {
                // Post is enabled only when the text has a non-blank character; "   " keeps it
                // disabled.
                tvPost.isEnabled = etComment.text.trim().isNotEmpty()
            }
        })
        // LengthInputFilter(500) caps what can be typed into the comment box.
        etComment.filters = arrayOf<InputFilter>(
            LengthInputFilter(
                500
            )
        )

        tvPost.click {
            val inputStr = etComment.text.toString()
            // This checks the untrimmed text, and the comment is sent exactly as typed.
            if (inputStr.isEmpty()) return@click
            // On one's own profile the needVerify gate is skipped and the comment is posted at
            // once.
            if (profId.toString() == UserManager.getInstance().user?.userId) {
                requestPost(inputStr)
                return@click
            }
            context.needVerify {
                requestPost(inputStr)
            }
        }

        initLikeUsers()
    }

    private fun initEmpty(type: Typeface) {
        emptyView.findViewById<TextView>(com.ralrofen.common.R.id.tvEmptyTitle).apply {
            typeface = type
            text = string(com.ralrofen.common.R.string.no_comments)
        }
        emptyView.findViewById<TextView>(com.ralrofen.common.R.id.tvEmptyContent).apply {
            visible()
            text = """Leave a comment to get the
conversation going!""".trimIndent()
        }
        emptyView.findViewById<ImageView>(com.ralrofen.common.R.id.ivIcon)
            .setImageResource(com.ralrofen.common.R.drawable.empty_message)
        emptyView.findViewById<LottieAnimationView>(com.ralrofen.common.R.id.ivEmptyAnim).apply {
            visible(false)
            setAnimation(LottieNameUtils.EMPTY_CHAT)
        }
        emptyView.findViewById<View>(com.ralrofen.common.R.id.btReload).gone()
    }

    private fun initLikeUsers() {
        // Draws the heart and like count from the parsed photo before any tap.
        photoComment(photo)
        ivHeart.click {
            // A photo already liked ignores taps, so this button never unlikes.
            if (photo.liked == 1) return@click
            context.needVerify {
                // checkHidden returns true after it opens the unhide dialog; likeClick then runs
                // only as its success callback, and the return stops a second, immediate like.
                if (checkHidden {
                        likeClick()
                    }) return@needVerify
                likeClick()
            }
        }


    }

    fun likeClick() {
        // The like is applied locally first: liked becomes 1 and likeCnt goes from 4 to 5, the
        // view redraws, then upVote is sent. On error, likePhoto restores 0 and 4.
        if (photo.liked == 0) {
            photo.liked = 1
            photo.likeCnt++
            photoComment(photo)
            likePhoto(photo, "upVote")
        }
    }

    /**
     * Returns true only when a viewed user is present, it is not the logged-in user, and
     * UserHelper reports that liking needs the profile unhidden.
     */
    fun checkHidden(successFun: (() -> Unit)? = null): Boolean {
        userEntity?.let {
            val notSelf = UserManager.getInstance().user?.userId != userEntity?.userId
            if (UserHelper.likeActionNeedUnHide(it) && notSelf) {
                unHide(true, successFun)
                return true
            }
        }
        return false
    }

    private fun unHide(showLoading: Boolean = false, successFun: (() -> Unit)? = null) {
        requireContext().run {
            CustomAlertDialog.getHiddenProfileDialog(this) {
                unHideProfile(this@PhotoCommentFragment, showLoading, successFun)
            }
        }.show()
    }

    /**
     * Chooses the flag to clear: hidden_gender when the logged-in user's hiddenGender is above 0,
     * otherwise hidden_all, and sends 0 for it. A true result writes 0 to that flag on both
     * userEntity and the cached user, a false result writes 1, and successFun runs in either case.
     * The !! throws when no user is logged in.
     */
    private fun unHideProfile(owner: LifecycleOwner, showLoading: Boolean = false, successFun: (() -> Unit)? = null) {
        if (showLoading) showLoading()
        val user = UserManager.getInstance().user!!
        val hiddenGender = user.hiddenGender
        val optional = if (hiddenGender > 0) {
            "hidden_gender"
        } else {
            "hidden_all"
        }
        ApiService.api.setProfilePrivacy(optional, 0).compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber<BooleanEntity>(owner,
                    resultFun = {
                        if (showLoading) dismissLoading()
                        if (hiddenGender > 0) {
                            userEntity?.hiddenGender = if (it.result) 0 else 1
                            UserManager.getInstance().user?.hiddenGender = if (!it.result) 1 else 0
                        } else {
                            userEntity?.hidden = if (it.result) 0 else 1
                            UserManager.getInstance().user?.hidden = if (!it.result) 1 else 0
                        }
                        EventBusHelper.post(ProfileHideChangeEvent())
                        successFun?.invoke()
                    }, errorFun = {
                        if (showLoading) dismissLoading()
                        ToastUtils.textToast(it.message)
                    })
            )
    }

    fun photoComment(photoEntity: PhotoEntity) {
        // When the viewed user is blocked, neither the count nor the heart is redrawn.
        if (userEntity?.isBlocked == true) return
        if (photoEntity.likeCnt > 0) {
            tvLikeCount.text = photoEntity.likeCnt.toString()
            tvLikeCount.visible()
        } else {
            // invisible rather than gone, so the label keeps its space when the count is 0.
            tvLikeCount.invisible()
        }
        ivHeart.isSelected = photoEntity.liked == 1
    }

    private fun likePhoto(itemPhoto: PhotoEntity, type: String) {

        ApiService.api.likeUserPhoto(profId.toString(), photoAttachId, type).compose(RxUtil.ioMain())
            .compose(withLoading()).subscribe(
                HttpResultSubscriber(this,
                    resultFun = {
                        userEntity?.let {
                            if (type == "upVote") {
                                EventBusHelper.post(LikeUserPhotoEvent(it, photoAttachId))
                            } else {
                                EventBusHelper.post(CancelLikeUserPhotoEvent(it, photoAttachId))
                            }
                        }
                    }, errorFun = {
                        ToastUtils.textToast(it.message)
                        if (type == "cancel") {
                            itemPhoto.liked = 1
                            itemPhoto.likeCnt++
                            photoComment(itemPhoto)
                        } else {
                            itemPhoto.liked = 0
                            itemPhoto.likeCnt--
                            photoComment(itemPhoto)
                        }
                    })
            )

    }

    /**
     * On success the box is cleared, and the returned entity is filled with the current user's id,
     * avatar and name and the text that was sent. It is put at the top of the list, a status event
     * is posted, the current page is reloaded, photoCnt rises by one, and a new-comment event
     * carries the new total. The third lambda dismisses the loading state.
     */
    fun requestPost(comment: String) {
        ApiService.api.addProfilePhotoComment(profId, photoAttachId, comment)
            .compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(
                HttpResultSubscriber(this, {
                    etComment.setText("")
                    UserManager.getInstance().user?.let { user ->
                        it.userId = user.userId
                        it.avatar = user.avatar
                        it.username = user.username
                        it.commentContent = comment
                    }
                    val list = adapter.data
                    // Inserted at index 0 so that the status event below already counts it.
                    list.add(0, it)
                    val updateEvent =
                        ShowOffYourStatusForProfileChangeEvent()
                    updateEvent.attachId = photoAttachId
                    // This event's count is the loaded list size, while the delete path sends
                    // photoCnt.
                    updateEvent.commentCnt = list.size
                    updateEvent.comments = adapter.data
                    EventBusHelper.post(updateEvent)
                    httpRequest(pageNum)
                    val event = NewProfilePhotoCommentEvent()
                    event.userId = profId.toString()
                    event.attachId = photoAttachId
                    photoCnt += 1
                    event.photoCommentCnt = photoCnt
                    EventBusHelper.post(event)
                    updateCommentCount()
                }, { e ->
                    ToastUtils.textToast(e.message)
                }, {
                    dismissLoading()
                })
            )
    }

    /**
     * The comment is deleted only when the right-hand YES button is pressed.
     */
    private fun deleteProfileComment(commentId: String, position: Int) {
        CustomAlertDialog(requireContext(),
            content = getString(com.ralrofen.common.R.string.delete_profile_comments_tips),
            leftText = getString(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = getString(com.ralrofen.common.R.string.label_YES),
            rightAction = {
                delete(commentId, position)
            }).show()
    }

    /**
     * On success the row at position is removed and hasDelete is set. If that emptied the list, a
     * refresh starts. photoCnt drops by one and is posted in both a delete event and a status
     * event, then the label is updated.
     */
    private fun delete(commentId: String, position: Int) {
        ApiService.api.deleteProfilePhotoComment(commentId).compose(RxUtil.ioMain())
            .compose(withLoading()).subscribe(
                HttpResultSubscriber<BooleanEntity>(this, resultFun = {
                    adapter.removeAt(position)
                    hasDelete = true
                    if (adapter.data.isEmpty()) {
                        srlContent.autoRefresh()
                    }
                    val event = DeleteProfilePhotoCommentEvent()
                    event.userId = profId.toString()
                    event.attachId = photoAttachId
                    photoCnt -= 1
                    event.photoCommentCnt = photoCnt
                    EventBusHelper.post(event)
                    val updateEvent =
                        ShowOffYourStatusForProfileChangeEvent()
                    updateEvent.attachId = photoAttachId
                    updateEvent.commentCnt = photoCnt
                    updateEvent.comments = adapter.data
                    EventBusHelper.post(updateEvent)
                    updateCommentCount()
                }, errorFun = {
                    ToastUtils.textToast(it.message)
                })
            )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun stateEvent(stateEvent: UpdateUserStateEvent) {
        // Only isBlocked values 0 and 1 are handled; any other value ignores the event.
        if (stateEvent.isBlocked != 1 && stateEvent.isBlocked != 0) return
        val removeList = adapter.data.filter { it.userId == stateEvent.userId }
        // Goes on only when the loaded comments contain some by this user and the user was either
        // blocked or had a match removed.
        if (removeList.isEmpty() || (stateEvent.isBlocked != 1 && !stateEvent.removedMatch)) return
        removeList.forEach { entity ->
            val index = adapter.data.indexOf(entity)
            if (index > -1) {
                if (stateEvent.isBlocked == 1 || stateEvent.removedMatch) {
                    adapter.removeAt(index)
                }
            }
        }
        // With no rows left, the empty view is attached again and refresh and load-more are turned
        // off.
        if (adapter.data.isEmpty()) {
            adapter.removeEmptyView()
            adapter.setEmptyView(emptyView)
            setCanRefreshOrLoadMore(false)
        } else {
            adapter.notifyDataSetChanged()
        }
        val event = NewProfilePhotoCommentEvent()
        event.userId = profId.toString()
        event.attachId = photoAttachId
        // Drops the total by the number of comments removed, so 7 with 2 removed becomes 5.
        photoCnt -= removeList.size
        event.photoCommentCnt = photoCnt
        EventBusHelper.post(event)
        updateCommentCount()
    }

    override fun createEmptyView(): View {
        return UIHelper.inflate(
            context,
            R.layout.layout_photo_comment_empty_view
        )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LikeUserPhotoEvent) {
        // likeClick sets liked to 1 before it posts LikeUserPhotoEvent, so this fragment's own
        // event passes the check and is not counted twice; a like of the same photo made elsewhere
        // is counted once.
        if (event.attachId == photo.attachId && photo.liked != 1) {
            photo.liked = 1
            photo.likeCnt++
            photoComment(photo)
        }
    }

    // EventBus Event
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CommentPhotoEvent) {

    }

    private fun jumpBrowser() {
        // The current count is copied into the photo before it is serialized, so the browser shows
        // the updated total.
        photo.commentCnt = photoCnt

        // Opens the browser with a one-photo list at index 0, the viewed user, and commenting and
        // back-to-comment both enabled.
        go("/common/photoBrowser") {
            withString("photos", JsonUtil.toJson(listOf(photo)))
            withInt("index", 0)
            withString("user_entity", JsonUtil.toJson(userEntity))
            withBoolean("is_preview", isSelf)
            withBoolean("IS_CAN_COMMENT", true)
            withBoolean("IS_TO_BACK_COMMENT", true)
        }
    }

    override fun onDestroyView() {
        EventBusHelper.unregister(this)
        super.onDestroyView()
    }

    /**
     * Opens the report screen with the commenter's user id taken from the row at position.
     */
    private val reportUser: (Int) -> Unit = { position ->
        val entity = dataList[position] as ProfilePhotoCommentEntity
        go("/setting/report_feedback") {
            withString("user_id", entity.userId)
        }
    }

    /**
     * The dialog passes its chosen value on to blockUser. On any success response the row is
     * marked blocked, but UpdateUserStateEvent is posted only when the result is true, and this
     * fragment's own stateEvent also receives it. A new-comment event then sends the current
     * photoCnt, the list redraws, and an empty list starts a refresh.
     */
    private val blockUser: (Int) -> Unit = { position ->
        val entity = dataList[position] as ProfilePhotoCommentEntity
        BlockUserDialog(requireContext(), onConfirm = {
            ApiService.api.blockUser(entity.userId, it).compose(RxUtil.ioMain())
                .compose(withLoading()).subscribe(
                    HttpResultSubscriber(this,
                        resultFun = {
                            entity.blocked = 1
                            if (it.result) {
                                EventBusHelper.post(UpdateUserStateEvent(entity.userId, 0, 1))
                            }
                            val event = NewProfilePhotoCommentEvent()
                            event.userId = profId.toString()
                            event.attachId = photoAttachId
                            event.photoCommentCnt = photoCnt
                            EventBusHelper.post(event)
                            adapter.notifyDataSetChanged()
                            if (adapter.data.isEmpty()) {
                                srlContent.autoRefresh()
                            }
                            ToastUtils.textToast(
                                string(com.ralrofen.common.R.string.blocked_successfully),
                                ToastUtils.TOAST_LEVEL_SUCCESS
                            )
                        }, errorFun = {
                            ToastUtils.textToast(it.message)
                        })
                )
        }).show()
    }

    /**
     * Unblocking marks the row's commenter unblocked and redraws only that row.
     */
    private val unblockUser: (Int) -> Unit = { position ->
        val entity = dataList[position] as ProfilePhotoCommentEntity
        ApiService.api.unblockUser(entity.userId).compose(RxUtil.ioMain())
            .compose(withLoading()).subscribe(
                HttpResultSubscriber(
                    this,
                    {
                        entity.blocked = 0
                        adapter.notifyItemChanged(position)
                    },
                    {
                        ToastUtils.textToast(it.message)
                    }
                )
            )
    }

}
