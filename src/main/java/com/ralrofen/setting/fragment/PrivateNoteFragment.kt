/*
 * Shows a paged list of private notes fetched from the API and drops entries where either side has
 * blocked the other. Each row lets the user delete or edit its note through a dialog. Both actions
 * call the API on an IO thread, wrapped by withLoading, with results handled on the main thread. A
 * delete patches the adapter locally, while an edit triggers a pull-to-refresh that reloads from
 * the server. The fragment registers on the event bus in initView and unregisters in onDestroy, so
 * PrivateNoteEvent and UpdateUserStateEvent can also trigger reloads in between.
 */
package com.ralrofen.setting.fragment

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.BaseListFragment
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.PrivateNoteEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.SetPrivateNotesDialog
import com.ralrofen.common.event.PrivateNoteEvent
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.setting.R as SettingR
import com.ralrofen.setting.adapter.PrivateNoteAdapter
import io.reactivex.Flowable
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PrivateNoteFragment : BaseListFragment<PrivateNoteEntity>() {

    override fun initView(root: View) {
        super.initView(root)
        EventBusHelper.register(this)
        rvList.addLinearItemDecoration(false, 24.dp2Px(), true, false)
    }

    override fun createAdapter(): BaseQuickAdapter<PrivateNoteEntity, BaseViewHolder> {
        return PrivateNoteAdapter().apply {
            // Deletion waits for confirmation: only the right (YES) button calls
            // deletePrivateNote, cancel does nothing, and tapping outside does not dismiss the
            // dialog.
            setDeleteClick { userId ->
                CustomAlertDialog(
                    requireContext(),
                    content = string(R.string.delete_private_note_tips),
                    rightText = string(R.string.label_YES),
                    leftText = string(R.string.label_cancel),
                    leftBtnColor = R.color.color_888888,
                    rightBtnColor = R.color.text_theme,
                    canceledOutSide = false,
                    rightAction = { deletePrivateNote(userId) },
                    leftAction = {}).show()
            }
            setEditClick {
                // The dialog starts with the entry's current note, and its callback supplies the
                // user id and the new text to save.
                SetPrivateNotesDialog(
                    requireContext(),
                    it.note,
                    { userId, note ->
                        editPrivateNote(userId, note)
                    },
                    it
                ).show()
            }
        }
    }

    override fun createRequest(): Flowable<HttpResult<List<PrivateNoteEntity>>> {
        // Uses the base class's current pageNum, so the same call serves the first load and every
        // later page.
        return ApiService.api.getPrivateNoteList(pageNum)

    }

    override fun createEmptyView(): View {
        return UIHelper.inflate(context, SettingR.layout.private_note_empty_view)
    }

    /**
     * On success, every entry with that userId is removed locally instead of reloading. If that
     * empties the list, autoRefresh fetches again, so deleting the only note shown still leads to
     * a fresh request.
     */
    private fun deletePrivateNote(id: String) {
        ApiService.api.deletePrivateNote(id).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(nextCallback = {
                adapter.data.removeAll { pn -> pn.userId == id }
                adapter.notifyDataSetChanged()
                if (adapter.data.isEmpty()) {
                    srlContent.autoRefresh()
                }
            }, errorCallback = {
                ToastUtils.textToast(it.message)
            }))
    }

    override fun onSuccess(list: List<PrivateNoteEntity>, pageNum: Int) {
        super.onSuccess(list, pageNum)
        // Runs after the base handler has taken the page, so entries with blockedMe or blocked
        // equal to 1 are dropped from the adapter.
        adapter.data.removeAll { it.blockedMe == 1 || it.blocked == 1 }
    }

    private fun editPrivateNote(id: String, note: String) {
        // Note comes before id in savePrivateNote's arguments. On success the list scrolls to the
        // top and refreshes so the edited note is reloaded.
        ApiService.api.savePrivateNote(note, id).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    nextCallback = {
                        rvList.scrollToPosition(0)
                        srlContent.autoRefresh()
                    },
                    errorCallback = { ToastUtils.textToast(it.message) })
            )
    }

    /**
     * Handled on the main thread because it touches the list and the refresh layout.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PrivateNoteEvent) {
        rvList.scrollToPosition(0)
        srlContent.autoRefresh()
    }

    /**
     * Overridden with an empty body and no super call, so the base implementation does not run.
     */
    override fun initListView() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UpdateUserStateEvent) {
        // Only a block needs a reload, because onSuccess filters out blocked entries; other state
        // changes are ignored.
        if (event.isBlocked == 1) {
            srlContent.autoRefresh()
        }
    }

    fun goListTop() {
        rvList.scrollToPosition(0)
    }

    override fun onDestroy() {
        // Pairs with the register call in initView and runs before super so this fragment stops
        // receiving events before teardown.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
