/*
 * Shows the paged list of users the current user shares private photos with, loaded through
 * getSharedPrivatePhotoList and filtered to drop entries that have blocked the user. Each row's
 * more button opens a menu to unshare, report or block. Unsharing calls the server, removes the
 * row and broadcasts a SharePrivatePhotoEvent, while blocking posts an UpdateUserStateEvent. Each
 * insert or removal in this class touches both dataList and the adapter's data at the same index,
 * so the two lists must stay in the same order. EventBus handlers add rows when access is accepted
 * and drop rows on unshare, and after each load the newrequest badges of new entries are cleared.
 */
package com.ralrofen.user.fragment

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.core.view.updatePadding

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.action.VerifyFactor
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.ManagePhotoUserEntity
import com.ralrofen.common.dialog.BlockUserDialog
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.AcceptPhotoAccessEvent
import com.ralrofen.common.event.SharePrivatePhoto
import com.ralrofen.common.event.SharePrivatePhotoEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.manager.BadgeManager
import com.ralrofen.common.manager.PageManger
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.util.LottieNameUtils
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.libs.action.DelayAction
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.user.R
import com.ralrofen.user.adapter.SharedPhotoAccessAdapter

import io.reactivex.Flowable

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SharedPhotoFragment : BaseListFragment<ManagePhotoUserEntity>() {

    /**
     * Builds the adapter with a tip header above the rows; the lambda given to
     * SharedPhotoAccessAdapter receives a row index and opens the more menu for it.
     */
    override fun createAdapter(): BaseQuickAdapter<ManagePhotoUserEntity, BaseViewHolder> {
        val adapter = SharedPhotoAccessAdapter(R.layout.item_shared_photo_access) {
            // Indexes at or past dataList.size are ignored, so showMoreDialog is not called with
            // them.
            if (it >= dataList.size) {
                return@SharedPhotoAccessAdapter
            }
            showMoreDialog(it)
        }
        // The header is a TextView inflated from the shared attention layout and restyled here
        // with 15 sp text and 16 dp horizontal padding before being added at header index 0.
        val headView = UIHelper.inflate(
            requireContext(),
            com.ralrofen.common.R.layout.item_photo_attention
        ) as TextView
        headView.text = string(R.string.label_private_photo_access_tip)
        headView.textSize = 15f
        headView.updatePadding(left = 16.dp2Px().toInt(), right = 16.dp2Px().toInt())
        headView.let { adapter.addHeaderView(it, 0, LinearLayout.VERTICAL) }
        // Tapping a row opens that user's profile and tags the visit with the
        // Private_album_requests_list source; positions at or past dataList.size are ignored.
        adapter.setOnItemClickListener { _, _, position ->
            if (position >= dataList.size) {
                return@setOnItemClickListener
            }
            val item = adapter.getItem(position)
            goProfile(
                userId = dataList[position].userId,
                source = "Private_album_requests_list"
            )
        }

        return adapter
    }

    /**
     * Read only by customEmptyView: while false, an empty private album selects the upload prompt
     * instead of the browse prompt.
     */
    private var uploadPrivateSuccess = false

    /**
     * Menu order is unshare, report, block, then cancel; the item here is read from the adapter,
     * while block and unshare later index dataList with the same position.
     */
    private fun showMoreDialog(position: Int) {
        val item = adapter.getItem(position) as ManagePhotoUserEntity
        // autoCloseAfterClicked is false, so the menu is not closed automatically when block is
        // chosen.
        val buttonBlock =
            MoreDialog.Item(
                com.ralrofen.common.R.drawable.ic_block, string(com.ralrofen.common.R.string.label_block),
                autoCloseAfterClicked = false
            )

        val unshare = MoreDialog.Item(
            com.ralrofen.common.R.drawable.ic_un_share_private_photos,
            string(com.ralrofen.common.R.string.label_unshare)
        )

        MoreDialog.Builder(requireContext())
            .addItem(unshare to { unSharePhoto(position) })
            .addReportItem {
                go("/setting/report_feedback") {
                    withString("user_id", item.userId)
                }
            }
            .addItem(buttonBlock to { showBlockDialog(position) })
            .cancelButton()
            .build()
            .show()
    }

    /**
     * Sends the chosen reason to blockUser behind a loading overlay; on a true result the user's
     * cached info is removed and an UpdateUserStateEvent with isBlocked = 1 is posted, the event
     * that onUpdateUserStateEvent below handles by dropping the row when canBlockDelete() allows.
     */
    private fun showBlockDialog(position: Int) {
        BlockUserDialog(requireContext(), { reason ->
            ApiService.getApi()
                .blockUser(dataList[position].userId, reason)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(
                    HttpResultSubscriber<BooleanEntity>(
                        this, {
                            if (it.result) {
                                val userId = dataList[position].userId
                                UserManager.getInstance().removeUserInfo(userId)
                                EventBusHelper.post(
                                    UpdateUserStateEvent(
                                        userId = userId,
                                        isBlocked = 1
                                    )
                                )
                            }

                            if (dataList.isNotEmpty()) {
                                UserManager.getInstance()
                                    .removeUserInfo(dataList[position].userId)
                            }
                        }, { }
                    )
                )
        }, report = {
            //举报拉黑
            go("/setting/report_feedback") {
                // The report path from the block dialog passes the whole entity as JSON under
                // user_info, keeps the block option visible with hide_block false and asks for
                // chats to be shown.
                withString("user_id", dataList[position].userId)
                withBoolean("hide_block", false)
                withBoolean("is_show_chats", true)
                withString("user_info", JsonUtil.toJson(dataList[position]))
            }
        }).show()
    }

    /**
     * Runs after each list request finishes, so badges are cleared for whatever dataList holds at
     * that point.
     */
    override fun onRequestFinish() {
        super.onRequestFinish()
        deleteNewNum()
    }

    /**
     * Joins the userIds of entries with isNew == 1 by commas, e.g. new entries u1 and u3 give
     * "u1,u3", and clears them under the newrequest badge key; when none are new, no call is made.
     */
    private fun deleteNewNum() {
        val disIds = dataList.filter { it.isNew == 1 }
            .joinToString(",") { item ->
                item.userId
            }
        if (disIds.isNotEmpty()) {
            BadgeManager.getInstance()
                .deleteNewBadges(viewLifecycleOwner, "newrequest", disIds)
        }

    }

    /**
     * 不分享
     */
    private val unSharePhoto: (Int) -> Unit = { position ->
        doDeclineDialog(position, "this".lowercase())
    }

    /**
     * Asks for confirmation with the delete_request text formatted with userName and uppercased;
     * unSharePhoto passes "this". Only the right button calls doDeclinePhoto.
     */
    private fun doDeclineDialog(position: Int, userName: String) {
        CustomAlertDialog(
            context = requireContext(),
            ctx = string(R.string.delete_request, userName).uppercase(),
            btnLeft = string(com.ralrofen.common.R.string.label_cancel),
            btnRight = string(com.ralrofen.common.R.string.label_yes),
            clickLeftAction = { },
            clickRightAction = { doDeclinePhoto(position) },
        ).show()
    }

    /**
     * Sends notshare for the user at position; on success the row leaves both dataList and the
     * adapter, the empty view is set once nothing is left, and a SharePrivatePhotoEvent with
     * UN_SHARE_ACTION is posted.
     */
    private fun doDeclinePhoto(position: Int) {
        showLoading()
        // The id is read before the request because the success callback removes the row, after
        // which dataList[position] would point at another entry or past the end.
        val userIdStr = dataList[position].userId
        ApiService.getApi()
            .actionPrivateAlbum(dataList[position].userId, "notshare")
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<BooleanEntity>(this, {
                dataList.removeAt(position)
                adapter.removeAt(position)
                if (adapter.data.isEmpty()) {
                    adapter.setEmptyView(emptyView)
                }
                EventBusHelper.post(
                    SharePrivatePhotoEvent(
                        hadSharePrivatePhoto = SharePrivatePhoto.UN_SHARE_ACTION,
                        userId = userIdStr
                    )
                )
            }, { }, { dismissLoading() }))
    }

    /**
     * Each page is requested with the base class's pageNum.
     */
    override fun createRequest(): Flowable<HttpResult<List<ManagePhotoUserEntity>>> {
        return ApiService.getApi()
            .getSharedPrivatePhotoList(pageNum)
    }

    override fun initListView() {
        rvList.addLinearItemDecoration(direction = false, size = 16.dp2Px(), margin = true)
    }

    /**
     * Requests photo permission with an empty callback, so nothing further runs from here, then
     * logs the upload touch event.
     */
    private fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(requireActivity()) { }
        AnalysisHelper.logEvent("Photo_Private_Grid_Upload_Touch")
    }

    override fun getLayoutResId() = R.layout.fragment_manage_photo_access


    /**
     * Ignores the passed title, button, content, icon and animation values and fills the empty
     * view from this fragment's own strings, the emptyBtnBlock action and the EMPTY_PHOTOS
     * animation.
     */
    override fun customEmptyView(
        rootView: View,
        titleStr: String,
        block: () -> Unit,
        buttonStr: String,
        contentStr: String,
        iconDrawable: Drawable?,
        button2Str: String,
        button2Fun: (() -> Unit)?,
        animJsonPath: String?
    ) {
        // True only when a user exists with a non-null private album that is empty; a missing user
        // or album gives false.
        val empty = UserManager.getInstance().getUser()?.privateAlbum?.isEmpty() == true
        val notUploadEmptyState = empty && !uploadPrivateSuccess
        // Example: an empty album with uploadPrivateSuccess false gives the
        // no_private_photos_yet_tips title and the upload button text; any other case gives
        // empty_title with the search-request button.
        val (title, btnContent) =
            if (notUploadEmptyState) {
                com.ralrofen.common.R.string.no_private_photos_yet_tips to com.ralrofen.common.R.string.btn_content_private_photos
            } else {
                R.string.empty_title to R.string.manage_access_request_to_search
            }

        val tvEmptyTitle: TextView = rootView.findViewById(com.ralrofen.common.R.id.tvEmptyTitle)
        // The font is applied only on API 26 and above.
        if (Build.VERSION.SDK_INT >= 26) {
            tvEmptyTitle.typeface =
                ResourcesCompat.getFont(requireContext(), com.ralrofen.libs.R.font.mm_hind_medium)
        }
        val sub = if (notUploadEmptyState) {
            string(com.ralrofen.common.R.string.label_suggest_upload_private_photo)
        } else {
            string(R.string.shared_photo_empty_sub)
        }
        super.customEmptyView(
            rootView, string(title), emptyBtnBlock, string(btnContent),
            sub, drawable(com.ralrofen.common.R.drawable.icon_photos_empty), "",
            null, LottieNameUtils.EMPTY_PHOTOS
        )
    }

    /**
     * 点击空布局页面
     * 需要添加私有相册
     * ->>>主页
     */
    private val emptyBtnBlock: () -> Unit = {
        val empty = UserManager.getInstance().getUser()?.privateAlbum?.isEmpty() == true
        if (empty) {
            // With an empty album the button leads to adding photos; only the album check decides
            // here, and uploadPrivateSuccess is not consulted as it is in customEmptyView.
            jumpAddPhoto()
        } else {
            // Otherwise it opens the main tab and points PageManger's main and sub page at the
            // discover tab and its browse page.
            go("/main/mainTab")
            PageManger.getInstance().mainPage.value = "/discover/tabDiscover"
            PageManger.getInstance().subPage.value = "/discover/browse"
        }
    }

    /**
     * Removes every row whose userId matches a blocked user when canBlockDelete() allows; updates
     * without isBlocked == 1 leave the list unchanged.
     */
    override fun onUpdateUserStateEvent(event: UpdateUserStateEvent) {
        val list = adapter.data.filter {
            it.userId == event.userId
        }
        if (list.isNullOrEmpty()) {
            return
        }
        list.forEach { author ->
            val indexOf = adapter.data.indexOf(author)
            // The index is looked up again for each match, so earlier removals do not leave it
            // stale; it comes from adapter.data and is applied to dataList, which relies on both
            // lists sharing order.
            if (indexOf > -1) {
                if (event.isBlocked == 1) {
                    //拉黑此人
                    if (canBlockDelete()) {
                        deleteItem(indexOf)
                        dataList.removeAt(indexOf)
                    }
                }
            }
        }
    }

    /**
     * Entries with blockedMe == 1 are dropped before the base class sees the page, e.g. a page of
     * 20 with 3 such entries hands 17 to super.onSuccess.
     */
    override fun onSuccess(list: List<ManagePhotoUserEntity>, pageNum: Int) {
        val nList = list.filter {
            it.blockedMe != 1
        }
        super.onSuccess(nList, pageNum)
    }

    /**
     * When the must_verify_action flag is true, action is set on DelayAction behind a VerifyFactor
     * and handed to execute; otherwise it runs at once.
     */
    fun needVerify(context: Context?, action: () -> Unit) {
        if (boolean(com.ralrofen.common.R.bool.must_verify_action)) {
            DelayAction.getInstance()
                .addFactor(VerifyFactor(context))
                .setAction {
                    action()
                }.execute()
        } else {
            action()
        }
    }

    /**
     * 向指定用户发送wink
     */
    private fun sendWink(user: ManagePhotoUserEntity, winkId: String) {
        // Sends a wink from the current user, using an empty sender id when no user is loaded;
        // every result callback is empty, so only the loading overlay shows progress.
        ApiService.getApi()
            .sendWink(user.userId, UserManager.getInstance().getUser()?.userId ?: "", null, winkId)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber<BooleanEntity>(
                    this, { },
                    { },
                    { }
                )
            )
    }

    /**
     * Inserts the accepted user at the top of both lists and scrolls there; items with a null or
     * empty userId are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAcceptPhotoAccessEventEvent(event: AcceptPhotoAccessEvent) {
        if (event.item.userId.isNullOrEmpty()) {
            return
        }
        dataList.add(0, event.item)
        adapter.addData(0, event.item)
        rvList.scrollToPosition(0)
    }

    /**
     * Only UN_SHARE_ACTION events are handled; if doDeclinePhoto already removed the row, the
     * filter finds nothing and the method returns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun sharePrivatePhotoEvent(event: SharePrivatePhotoEvent) {
        if (event.hadSharePrivatePhoto == SharePrivatePhoto.UN_SHARE_ACTION) {
            val list = adapter.data.filter {
                it.userId == event.userId
            }
            if (list.isNullOrEmpty()) {
                return
            }
            list.forEach { author ->
                val indexOf = adapter.data.indexOf(author)
                // indexOf is recomputed for each match, so removing one row does not leave a
                // shifted index for the next.
                if (indexOf > -1) {
                    dataList.removeAt(indexOf)
                    deleteItem(indexOf)
                }
            }
        }
    }
}
