/*
 * Loads the auto-reply list from the server into a list adapter and keeps a loading view in step
 * with it: loading, error with retry, empty or content. Adding and editing share one entry dialog,
 * held in autoMessageDialog, and the given position decides which one it does. A row's more button
 * opens the edit and delete choices. Each successful server change updates the adapter in place
 * instead of reloading the list, and each failure only shows the server message as a toast.
 */
package com.ralrofen.setting.activity

import android.annotation.SuppressLint
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Route
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AutoMessageEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.setting.R
import com.ralrofen.setting.dialog.AddAutoMessageDialog

/** The user's auto-reply messages: the list, and add / edit / delete through [AddAutoMessageDialog]. */
@Route(path = "/setting/set_auto_message")
class AutoMessageActivity : BaseActivity() {

    private val rvAutoMessageList by bind<RecyclerView>(R.id.rvAutoMessageList)
    private val loadingView by bind<DataLoadingView>(R.id.loadingView)
    private val btnAdd by bind<Button>(R.id.btnAdd)
    /**
     * A row's more button reports its data index here, and every later edit or delete works from
     * that index.
     */
    private val autoMessageAdapter = AutoMessageAdapter { showMoreDialog(it) }
    /**
     * Holds the open entry dialog so the success callbacks and the discard warning can dismiss it.
     * It is replaced each time the dialog is shown.
     */
    private var autoMessageDialog: AddAutoMessageDialog? = null

    override fun getLayoutId(): Int = R.layout.activity_auto_message

    override fun initView() {
        toolbar.run {
            left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
            center("", com.ralrofen.common.R.color.text_theme).apply {
                isAllCaps = true
                setText(R.string.set2_auto_message)
            }
        }
        rvAutoMessageList.run {
            layoutManager = LinearLayoutManager(context)
            adapter = autoMessageAdapter
            addLinearItemDecoration(space = 20.dp2Px(), showLast = true)
        }
        btnAdd.click { showAutoMessageDialog() }
        // The first load runs after the views are set up. If it fails, the error view retries
        // through this same method.
        getAutoMessageList()
    }

    private fun getAutoMessageList() {
        loadingView.showLoading()
        ApiService.api.getAutoMessageList()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                autoMessageAdapter.setList(it)
                showListOrEmpty()
            }, {
                loadingView.showErrorView { getAutoMessageList() }
            }))
    }

    private fun showListOrEmpty() {
        // Runs after each change that can alter the row count, so deleting the last message brings
        // up the empty view and the first add removes it.
        if (autoMessageAdapter.data.isEmpty()) loadingView.showEmptyView() else loadingView.showContentView()
    }

    /** Adds a message, or edits the one at [position] (-1: add). */
    private fun showAutoMessageDialog(position: Int = -1) {
        // getOrNull turns -1 (or any position outside the list) into null, which means add mode
        // with empty text. For example, position 1 of three rows gives the second message as the
        // prefill and makes the dialog edit it.
        val item = autoMessageAdapter.data.getOrNull(position)
        autoMessageDialog = AddAutoMessageDialog(this, this, {
            // item is captured when the dialog opens, so the choice between add and edit is fixed
            // at that moment.
            if (item == null) addAutoMessage(it) else editAutoMessage(position, it)
        }, item?.content ?: "", {
            showWarnDialog(it)
        }).apply {
            show()
        }
    }

    /** Close or back in the entry dialog: blank text closes it, otherwise the user keeps editing or discards. */
    private fun showWarnDialog(content: String) {
        // Text that is blank or only spaces closes the dialog without asking.
        if (content.isBlank()) {
            autoMessageDialog?.dismiss()
            return
        }
        CustomAlertDialog(
            this,
            text = string(R.string.auto_message_discard_tip),
            cancelBtText = string(com.ralrofen.common.R.string.label_keep_edit),
            confirmBtText = string(com.ralrofen.common.R.string.label_discard).uppercase(),
            cancelOnclick = {},
            confirmOnclick = { autoMessageDialog?.dismiss() },
        ).show()
    }

    @SuppressLint("CheckResult")
    private fun addAutoMessage(content: String) {
        ApiService.api.addAutoMessage(content)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // The new message goes in at index 0, the top of the list.
                autoMessageAdapter.addData(0, it)
                showListOrEmpty()
                autoMessageDialog?.dismiss()
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    @SuppressLint("CheckResult")
    private fun editAutoMessage(position: Int, content: String) {
        // The entity is looked up once, before the request starts, so the success callback changes
        // that same object.
        val item = autoMessageAdapter.getItem(position)
        ApiService.api.editAutoMessage(item.id, content)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // The content is changed on the held entity and only its row is redrawn. The list
                // is not fetched again.
                item.content = content
                autoMessageAdapter.notifyItemChanged(position)
                autoMessageDialog?.dismiss()
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    private fun showMoreDialog(position: Int) {
        MoreDialog.Builder(this).apply {
            addEditItem(com.ralrofen.common.R.drawable.icon_auto_message_edit) {
                showAutoMessageDialog(position)
            }
            addDeleteItem(com.ralrofen.common.R.drawable.icon_auto_message_delete) {
                showDeleteDialog(position)
            }
        }
            .cancelButton()
            .build()
            .show()
    }

    private fun showDeleteDialog(position: Int) {
        CustomAlertDialog(
            context = this,
            message = string(R.string.auto_message_delete_tip),
            leftButtonText = string(com.ralrofen.common.R.string.label_NO),
            rightButtonText = string(com.ralrofen.common.R.string.label_YES),
            rightListener = {
                deleteAutoMessage(position)
            }
        ).show()
    }

    @SuppressLint("CheckResult")
    private fun deleteAutoMessage(position: Int) {
        val item = autoMessageAdapter.getItem(position)
        ApiService.api.deleteAutoMessage(item.id)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // Removed by item rather than by position, so the right row goes even if the rows
                // shifted while the request ran.
                autoMessageAdapter.remove(item)
                showListOrEmpty()
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    private class AutoMessageAdapter(private val onMore: (Int) -> Unit) :
        BaseQuickAdapter<AutoMessageEntity, BaseViewHolder>(R.layout.item_auto_message) {

        override fun convert(holder: BaseViewHolder, item: AutoMessageEntity) {
            holder.setText(R.id.tvAutoMessageContent, item.content)
            // The adapter position minus the header count gives the index into data. getItem and
            // getOrNull above expect that index.
            holder.getView<View>(R.id.ivAutoMessageMore).click { onMore(holder.bindingAdapterPosition - headerLayoutCount) }
        }
    }
}
