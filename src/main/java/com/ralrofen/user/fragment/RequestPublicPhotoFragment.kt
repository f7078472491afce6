/*
 * Shows a paged list of users from getRequestPublicPhotos, dropping any entry whose blockedMe is 1
 * before it reaches the base list. Each row can report, block or delete its user, and opening a
 * row or removing it marks it read on the server and lowers the shared badge count. The empty
 * view's button opens a photo picker with photo type 1000, and the picked photos come back as a
 * SelectedMutablePhotoEvent that is forwarded to UploadPhotoService. That service's progress
 * returns as UploadPhotoStatusEvent, tagged "MANAGE_PHOTO", and is shown in an UploadingPopup.
 * Both events arrive through EventBus, registered in onViewCreated and unregistered in onDestroy.
 */
package com.ralrofen.user.fragment

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button

import androidx.constraintlayout.widget.Group

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ManagePhotoUserEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.SelectedMutablePhotoEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.event.UploadPhotoStatusEvent
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.ConversationSwipeMenuLayout
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.int
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.ManagePhotoAccessAdapter
import com.ralrofen.user.service.UploadPhotoService
import com.ralrofen.user.view.UploadingPopup

import io.reactivex.Flowable

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RequestPublicPhotoFragment : BaseListFragment<ManagePhotoUserEntity>() {

    /**
     * The tips group is shown only while the adapter holds at least one row; see updateTipsState.
     */
    private val groupTips by bind<Group>(com.ralrofen.common.R.id.group_top_tips)
    private val btUploadPhotos by bind<Button>(com.ralrofen.common.R.id.btUploadPhotos)

    private var uploadingPopup: UploadingPopup? = null
    /**
     * Local copy of the badge count. The badge LiveData overwrites it on each emission, and
     * deleteNewNum lowers it by one after each successful read call.
     */
    private var newRequestedPhoto = 0


    override fun getLayoutResId(): Int {
        return com.ralrofen.common.R.layout.fragment_request_public_photo_list
    }

    override fun initListView() {
        rvList.addLinearItemDecoration(false, 10.dp2Px(), true, true)

        // Observed with the fragment as lifecycle owner, so updates stop once the fragment is
        // destroyed.
        BadgeManager.getInstance().badgeLiveData.observe(this) { badgeEntity ->
            newRequestedPhoto = badgeEntity.newRequestedPhoto
        }

        // The upload button finishes the host activity instead of opening a picker.
        btUploadPhotos.click {
            requireActivity().finish()
        }
    }

    override fun onSuccess(list: List<ManagePhotoUserEntity>, pageNum: Int) {
        super.onSuccess(list, pageNum)

        // Runs after every page load, so the tips follow the adapter's contents, including an
        // empty first page.
        updateTipsState()
    }

    private fun updateTipsState() {
        val hasData = adapter.data.isNotEmpty()
        groupTips.visible(hasData)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Required before the @Subscribe handlers below can receive events.
        EventBusHelper.register(this)
    }

    /**
     * The last three lambdas receive a row position and handle report, block and delete, in that
     * order. Report opens the feedback screen with the row's user id and isNeedBlock set to true.
     */
    override fun createAdapter() =
            ManagePhotoAccessAdapter(R.layout.item_manage_photo_access, true, true, false, null,
                    null, null, { position ->
                go("/setting/report_feedback", postBlock = {
                    withString("user_id", dataList[position].userId)
                    withBoolean("isNeedBlock", true)
                })
            }, { position ->
                showBlockDialog(position)
            }, { position ->
                showDeleteDialog(position)
            })
                    .apply {
                        setOnItemClickListener { _, _, position ->
                            if (position >= dataList.size) return@setOnItemClickListener
                            val item = getItem(position)
                            // Users flagged isBlockedMe get a toast instead of opening their
                            // profile.
                            if (item.isBlockedMe) {
                                ToastUtils.textToast(com.ralrofen.common.R.string.this_user_is_hidden.string())
                            } else {
                                goProfile(userId = dataList[position].userId, openFrom = "Private_album_requests_list")
                            }

                            // 消除新消息
                            if (item.isNew == 1) {
                                // isNew is cleared on the item right away, so a second tap before
                                // the server answers does not send another read call or lower the
                                // badge twice.
                                item.isNew = 0
                                deleteNewNum(item.userId)
                            }
                        }
                    }

    private fun showBlockDialog(position: Int) {
        // The item is captured when the dialog opens, and the success path finds it again by
        // equality rather than by this position.
        val item = dataList[position]

        BlockUserDialog(requireContext(), onBlockConfirm = {
            ApiService.api.blockUser(item.userId, null)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, {
                        // 清除新消息
                        if (item.isNew == 1) {
                            deleteNewNum(item.userId)
                        }

                        // The row is looked up again in dataList and adapter.data, because other
                        // rows may have been removed since the dialog opened.
                        val dataIndex = dataList.indexOf(item)
                        if (dataIndex > -1) dataList.removeAt(dataIndex)
                        val adapterIndex = adapter.data.indexOf(item)
                        if (adapterIndex > -1) adapter.removeAt(adapterIndex)
                        if (adapter.data.isEmpty()) {
                            // Once the last row is removed, the empty view with its upload button
                            // is put back.
                            adapter.setEmptyView(emptyView)
                        }
                        updateTipsState()
                    }, {
                        ToastUtils.textToast(it.message)
                    }, {
                        dismissLoading()
                    }))
        }, onReport = {
            go("/setting/report_feedback", postBlock = {
                withString("user_id", dataList[position].userId)
                withBoolean("isNeedBlock", true)
            })
        }).show()
    }

    private fun showDeleteDialog(position: Int) {
        val item = dataList[position]
        val boldUsername = item.username
        // The username is bolded where it first appears in the formatted text. For example, with
        // the text "Delete request from Ann?" and the name "Ann", start is 20 and the span covers
        // 20 to 23.
        val fullText = R.string.delete_request.string(boldUsername)
        val contentText = SpannableString(fullText).apply {
            val start = fullText.indexOf(boldUsername)
            setSpan(StyleSpan(Typeface.BOLD), start, start + boldUsername.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        CustomAlertDialog(requireContext(),
                leftBtn = com.ralrofen.common.R.string.label_cancel.string(), rightBtn = com.ralrofen.common.R.string.label_continue.string(),
                content = contentText,
                canceledOnTouchOutside = true, canceledOnBack = false, useRightTextColor = false,
                leftBtnTextColor = com.ralrofen.common.R.color.color_666666, rightBtnTextColor = com.ralrofen.common.R.color.text_theme,
                onDismiss = {
                    val holder = adapter.getViewByPosition(position + adapter.headerLayoutCount, R.id.conversationItemRoot)
                    if (holder is ConversationSwipeMenuLayout) {
                        holder.smoothClose()
                    }
                }, onConfirm = {
            ApiService.api.deletePhotoRequest(item.userId)
                    .compose(RxUtil.ioMain())
                    .compose(withLoading())
                    .subscribe(HttpResultSubscriber(this, {
                        // 清除新消息
                        if (item.isNew == 1) {
                            deleteNewNum(item.userId)
                        }

                        // Looked up again, as in the block dialog: rows may have gone since.
                        val dataIndex = dataList.indexOf(item)
                        if (dataIndex > -1) dataList.removeAt(dataIndex)
                        val adapterIndex = adapter.data.indexOf(item)
                        if (adapterIndex > -1) adapter.removeAt(adapterIndex)
                        if (adapter.data.isEmpty()) {
                            adapter.setEmptyView(emptyView)
                        }
                        updateTipsState()
                    }, {
                        ToastUtils.textToast(it.message)
                    }, {
                        dismissLoading()
                    }))
        }).show()
    }

    override fun createRequest(): Flowable<HttpResult<List<ManagePhotoUserEntity>>> {
        // pageNum comes from the base list fragment and selects the page to fetch.
        return ApiService.api.getRequestPublicPhotos(pageNum)
    }

    override fun processData(list: List<ManagePhotoUserEntity>): List<ManagePhotoUserEntity> {
        // Works on a copy so the caller's list is left as it is, and removes items through the
        // iterator so the loop can drop them while walking the list. For example, three items with
        // one blockedMe of 1 leave two for super.processData.
        val tmpList = ArrayList(list)
        val iterator = tmpList.iterator()
        while (iterator.hasNext()) {
            val item = iterator.next()
            if (item.blockedMe == 1) {
                iterator.remove()
            }
        }

        return super.processData(tmpList)
    }

    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        // 有可能有两个
        val targets = adapter.data.filter {
            it.userId == event.userId
        }

        if (targets.isEmpty()) return

        // The index is looked up again for each match, because an earlier removal in this loop
        // shifts the positions. The same index is then removed from dataList, which relies on
        // dataList and adapter.data being in the same order.
        for (target in targets) {
            val indexOf = adapter.data.indexOf(target)

            if (indexOf > -1) {
                if (event.isBlocked == 1) {
                    // Rows are removed only when the event reports a block and canBlockDelete
                    // allows it; other state changes leave the list as it is.
                    if (canBlockDelete()) {
                        deleteItem(indexOf)
                        dataList.removeAt(indexOf)
                    }
                }
            }
        }
    }

    private fun jumpAddPhoto() {
        requireActivity().let { PermissionHelper.requestByPhoto(it) {
            go("/common/addPhoto", postBlock = {
                // 计算最多还能选择多少
                val totalPhotoCount = UserManager.getInstance().user?.photos?.size ?: 0
                val leftCount = int(com.ralrofen.common.R.integer.private_album_num) - totalPhotoCount

                withBoolean("text_show", false)
                withBoolean("support_mutable", true)
                withInt("photo_type", 1000)
                withBoolean("support_edit", boolean(com.ralrofen.common.R.bool.need_photo_crop))
                withBoolean("edit_need_caption", true)
                withInt("max_selected_size", leftCount)

                if (boolean(com.ralrofen.common.R.bool.has_cartoon_feature)) {
                    withBoolean("needCartoon", true)
                }
            })
        } }
        // Logged on every call, outside the permission callback, so it is recorded whether or not
        // permission is granted.
        AnalysisHelper.logEvent("Edit_Profile_Grid_Upload_Touch")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(it: SelectedMutablePhotoEvent) {
        if (it.photoType == 1000) {
            val intent = Intent(requireContext(), UploadPhotoService::class.java)
            // The photo list travels to the service as a JSON string extra.
            val photoListStr = Gson().toJson(it.photos)
            intent.putExtra("photoList", photoListStr)
            intent.putExtra("type", 1)
            // This tag is what onUploadPhotoStatusEvent filters on, so progress from other upload
            // screens is ignored here.
            intent.putExtra("open_from", "MANAGE_PHOTO")
            intent.putExtra("statePopup", false)
            intent.putExtra("showError", false)
            if (!it.about.isNullOrEmpty()) {
                // A caption is added only when one was entered.
                intent.putExtra("PHOTO_CAPTION", it.about)
            }
            requireContext().startService(intent)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUploadPhotoStatusEvent(event: UploadPhotoStatusEvent) {
        if (event.openFrom == "MANAGE_PHOTO") {
            // One popup is created lazily and reused for later progress events. Cancelling it
            // clears the field, so the next event builds a new one.
            if (uploadingPopup == null) {
                uploadingPopup = UploadingPopup(requireActivity())
            }

            uploadingPopup?.setFailed(event.isFailed, event.needShowErrorPopup)
            uploadingPopup?.setOnCancelListener(object : UploadingPopup.CancelListener {
                override fun onCancel() {
                    uploadingPopup = null
                }
            })

            // Shows progress as the current index out of the total count.
            uploadingPopup?.show(event.currentIndex, event.totalNum)
        }
    }

    override fun customEmptyView(rootView: View, titleStr: String, block: () -> Unit, buttonStr: String, contentStr: String, iconDrawable: Drawable?, button2Str: String, button2Fun: (() -> Unit)?, animJsonPath: String?) {
        // All passed-in values except rootView are replaced, so this screen's empty view always
        // shows the upload button, its subtitle and the photos icon.
        super.customEmptyView(rootView, "", emptyBtnUpload, "UPLOAD", R.string.manage_photo_request_empty_sub.string(),
                drawable(com.ralrofen.common.R.drawable.icon_photos_empty), "", null, "")
    }

    private val emptyBtnUpload = { jumpAddPhoto() }


    private val emptyBtnBlock = {
        AnalysisHelper.refFrom = "MEET_PEOPLE_EMPTY"

        AnalysisHelper.logEvent("Book_Promotion_Touch")
    }


    /**
     * Marks the user's request as read on the server. Only on success is the local count lowered,
     * for example from 3 to 2, pushed to BadgeManager under "type_new_request_public_photo", and
     * the rows redrawn. A failure shows only a toast.
     */
    private fun deleteNewNum(userId: String) {
        ApiService.api.requestPhotoRead(userId)
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(this, {
                    newRequestedPhoto--
                    BadgeManager.getInstance().changeValueBadges(newRequestedPhoto, "type_new_request_public_photo")
                    adapter.notifyDataSetChanged()

                }, {
                    ToastUtils.textToast(it.message)

                }, {
                }))
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the registration in onViewCreated.
        EventBusHelper.unregister(this)
    }

    fun goToTop(){
        // Jumps to the first row without animating.
        rvList.scrollToPosition(0)
    }
}
