/*
 * Shows the signed-in user's custom winks in a list and lets them add, edit or delete each one
 * through ApiService, with the initial list loaded by CustomWinkManager. After each successful
 * change, the adapter is updated first. The adapter's list is then saved to SharedPreferences
 * under a per-user key, the footer, limit tip and empty state are refreshed, and
 * AddOrEditWinksEvent is posted. Users whose isGold is false are sent to the upgrade page instead
 * of the add dialog. Intent extras can ask for the edit or add dialog to open once the list
 * arrives. The lateinit adapter must be created in initCustomWinkList before the list request or
 * any click reads it.
 */
package com.ralrofen.setting.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.annotation.SuppressLint
import android.graphics.Paint
import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.data.entity.CustomWinkEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.MoreDialog
import com.ralrofen.common.event.AddOrEditWinksEvent
import com.ralrofen.common.manager.CustomWinkManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.setting.R
import com.ralrofen.setting.adapter.CustomWinkAdapter
import com.ralrofen.setting.dialog.AddCustomWinkDialog
import com.ralrofen.setting.dialog.EditCustomWinkDialog

@Route(path = "/setting/customizedWink")
class CustomizedWinkActivity : BaseActivity() {

    companion object {
        /**
         * At 3 or more items, the toolbar Add action shows the limit dialog instead of the add
         * dialog, tvAdd hides and tvMaxTip shows.
         */
        const val MAX_CUSTOM_WINK_SIZE = 3
    }

    private lateinit var customWinkAdapter: CustomWinkAdapter
    private var addCustomWinkDialog: AddCustomWinkDialog? = null
    private var editCustomWinkDialog: EditCustomWinkDialog? = null
    /**
     * Read from the SHOW_ADD_DIALOG extra and only acted on inside the list-load callback.
     */
    private var showAddDialog = false

    private val rvCustomWinkList by bind<RecyclerView>(R.id.rvCustomWinkList)
    private val loadingView by bind<DataLoadingView>(R.id.loadingView)
    private val tvMaxTip by bind<TextView>(R.id.tvMaxTip)
    private val tvUpgrade by bind<TextView>(R.id.tvUpgrade)
    /**
     * Nullable because it is created by toolbar.right in initView rather than bound from the
     * layout.
     */
    private var tvAdd: TextView? = null
    private val btnAdd by bind<Button>(R.id.btnAdd)
    /**
     * -1 means no edit was requested; any other value is a list position whose edit dialog opens
     * after the list loads.
     */
    private var editWinkPosition = -1

    override fun getLayoutId(): Int {
        return R.layout.activity_customized_wink
    }

    override fun initView() {
        toolbar.run {
            left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
            center("", com.ralrofen.common.R.color.text_theme).apply {
                isAllCaps = true
                setText(R.string.setting_title_my_customized_winks)
            }
            tvAdd = right(string(com.ralrofen.common.R.string.label_add)).apply {
                visible(false)
                click {
                    val user = UserManager.getInstance().user
                    // This is true only when a user exists and is not gold, so a null user falls
                    // through to the size check.
                    if (user?.isGold == false) {
                        goUpgrade(from = "UPGRADE_OPEN_FROM_CUSTOM_WINK_PAGE")
                        return@click
                    }
                    // For example, with 3 items the limit dialog shows; with 2 items the add
                    // dialog opens.
                    if (customWinkAdapter.data.size >= MAX_CUSTOM_WINK_SIZE) {
                        showMaxDialog()
                    } else {
                        showAddCustomizedWinkDialog()
                    }
                }
            }
            // Unlike the toolbar action, this button does no size check before opening the add
            // dialog.
            btnAdd.click {
                val user = UserManager.getInstance().user
                if (user?.isGold == false) {
                    goUpgrade(from = "UPGRADE_OPEN_FROM_CUSTOM_WINK_PAGE")
                    return@click
                }
                showAddCustomizedWinkDialog()
            }
        }

        // The extras are read before getCustomWinkList because its callback uses both of them.
        editWinkPosition = intent.getIntExtra("wink_position", -1)
        showAddDialog = intent.getBooleanExtra("SHOW_ADD_DIALOG", false)

        // Order matters: the adapter must exist before the request callback or any click reaches
        // customWinkAdapter.
        initCustomWinkList()
        getCustomWinkList()
        initUpgrade()
    }

    private fun initUpgrade() {
        val user = UserManager.getInstance().user
        if (user?.isGold == false) {
            tvUpgrade.run {
                visible()
                // Assigning flags replaces all existing paint flags, which is why anti-aliasing is
                // switched back on in the next line.
                paint.flags = Paint.UNDERLINE_TEXT_FLAG
                paint.isAntiAlias = true
                click {
                    goUpgrade(from = "UPGRADE_OPEN_FROM_CUSTOM_WINK_PAGE")
                }
            }
        }
    }

    private fun showAddCustomizedWinkDialog() {
        // The dialog is kept in a field so the success callback can dismiss it; on failure it
        // stays open and a toast shows the error.
        addCustomWinkDialog = AddCustomWinkDialog(this, {
            addCustomWink(it)
        }, this).apply {
            show()
        }
    }

    @SuppressLint("CheckResult")
    private fun addCustomWink(contentStr: String) {
        // The same trimmed text is both sent to the server and stored in the local entity.
        val str = contentStr.trim()
        ApiService.api.addCustomWink(str)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // The entity is built locally from the returned id instead of reloading the list;
                // status is 1 for gold users and 0 otherwise, and status 0 triggers the footer in
                // addFooterView.
                val winkEntity = CustomWinkEntity().apply {
                    id = it.id
                    content = str
                    val user = UserManager.getInstance().user
                    status = if (user?.isGold == true) 1 else 0
                }
                // Inserting at index 0 puts the newest wink first.
                customWinkAdapter.addData(0, winkEntity)
                checkAddTextColor()
                saveCustomWinkListCache()

                addFooterView()
                loadingView.showContentView()
                showMaxTip()
                addCustomWinkDialog?.dismiss()

                EventBusHelper.post(AddOrEditWinksEvent())
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    private fun showMaxTip() {
        val size = customWinkAdapter.data.size
        // For example, size 3 shows the tip and hides tvAdd, while size 2 does the reverse.
        tvMaxTip.visible(size >= MAX_CUSTOM_WINK_SIZE)

        tvAdd?.visible(customWinkAdapter.data.size < MAX_CUSTOM_WINK_SIZE)
    }

    private fun saveCustomWinkListCache() {
        val user = UserManager.getInstance().user
        // Kotlin string concatenation appends "null" when there is no user, so all user-less saves
        // share one key.
        val userKey = "KEY_CUSTOM_WINK_LIST_CACHE" + user?.userId
        // The whole current list overwrites the previous cache, so this must run after every
        // adapter change.
        SharedPreferenceUtil.put(userKey, JsonUtil.toJson(customWinkAdapter.data))
    }

    private fun initCustomWinkList() {
        rvCustomWinkList.run {
            layoutManager = LinearLayoutManager(context).apply {
                orientation = LinearLayoutManager.VERTICAL
            }
            // The item callback passes the tapped position on to the action sheet.
            customWinkAdapter = CustomWinkAdapter {
                showMoreDialog(it)
            }
            adapter = customWinkAdapter
            addLinearItemDecoration(space = 20.dp2Px(), showLast = true)
        }
    }

    /**
     * The position is captured when the sheet opens and is reused by both the edit and delete
     * actions.
     */
    private fun showMoreDialog(position: Int) {
        MoreDialog.Builder(this).apply {
            addEditItem(com.ralrofen.common.R.drawable.icon_auto_message_edit) {
                editCustomWink(position)
            }
            addDeleteItem(com.ralrofen.common.R.drawable.icon_auto_message_delete) {
                showDeleteMessageDialog(position)
            }
        }
            .cancelButton()
            .build()
            .show()
    }

    private fun editCustomWink(position: Int) {
        // This overload only opens the dialog prefilled with the current text; the two-argument
        // overload sends the change.
        val item = customWinkAdapter.data[position]
        editCustomWinkDialog = EditCustomWinkDialog(this, item.content, this, {
            editCustomWink(position, it.trim())
        }).apply {
            show()
        }

    }

    @SuppressLint("CheckResult")
    private fun editCustomWink(position: Int, contentStr: String) {
        // The item is resolved before the request so its id can be used to update the list on
        // success.
        val item = customWinkAdapter.getItem(position)
        ApiService.api.editCustomWink(item.id, contentStr)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                // Matching by id updates the content of every list entry carrying that id, before
                // the row at position is redrawn.
                customWinkAdapter.data.forEach { itt ->
                    if (itt.id == item.id) {
                        itt.content = contentStr
                    }
                }
                customWinkAdapter.notifyItemChanged(position)
                saveCustomWinkListCache()
                editCustomWinkDialog?.dismiss()

                EventBusHelper.post(AddOrEditWinksEvent())
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    private fun showDeleteMessageDialog(position: Int) {
        CustomAlertDialog(
            context = this,
            message = string(R.string.delete_custom_wink_tip),
            leftButtonText = string(com.ralrofen.common.R.string.label_NO),
            rightButtonText = string(com.ralrofen.common.R.string.label_YES),
            rightListener = {
                deleteCustomWink(position)
            }
        ).show()
    }

    @SuppressLint("CheckResult")
    private fun deleteCustomWink(position: Int) {
        // The item is captured before the request so its id is still available for the event after
        // removeAt.
        val deleteItem = customWinkAdapter.getItem(position)
        ApiService.api.deleteCustomWink(deleteItem.id)
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {
                customWinkAdapter.removeAt(position)

                saveCustomWinkListCache()

                // An empty list switches to the empty view; otherwise the footer check runs again.
                if (customWinkAdapter.data.isEmpty()) {
                    loadingView.showEmptyView()
                } else {
                    addFooterView()
                }
                showMaxTip()
                checkAddTextColor()

                // Only the delete event carries an id; the add and edit events are posted without
                // one.
                EventBusHelper.post(AddOrEditWinksEvent(deleteItem.id))
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    private fun checkAddTextColor() {
    }


    /**
     * The error view's retry calls this method again, which restarts the loading state.
     */
    fun getCustomWinkList() {
        loadingView.showLoading()
        CustomWinkManager.getInstance()
            .requestCustomWinkList(this, {
                val winks = it.isNotEmpty()
                if (winks) {
                    loadingView.showContentView()

                    customWinkAdapter.setList(it)

                    // The edit dialog can only open when the loaded list is non-empty.
                    if (editWinkPosition != -1) {
                        editCustomWink(editWinkPosition)
                    }
                } else {
                    loadingView.showEmptyView()
                }
                addFooterView()
                showMaxTip()

                // With 3 winks and no edit requested, the limit dialog shows and a requested add
                // dialog is skipped; with fewer winks, SHOW_ADD_DIALOG decides.
                if (customWinkAdapter.data.size >= MAX_CUSTOM_WINK_SIZE && editWinkPosition == -1) {
                    showMaxDialog()
                } else {
                    if (showAddDialog) {
                        showAddCustomizedWinkDialog()
                    }
                }
                checkAddTextColor()
            }, {
                loadingView.showErrorView {
                    getCustomWinkList()
                }
            })
    }

    private fun showMaxDialog() {
        // The dialog cannot be cancelled, so it closes only through its OK button, whose listener
        // does nothing else.
        CustomAlertDialog(
            this,
            message = string(R.string.custom_wink_more_than_tip),
            leftButtonText = string(com.ralrofen.common.R.string.label_ok),
            cancelable = false,
            leftListener = {}
        ).show()
    }

    /**
     * Called after load, add and delete, and it only ever adds; the hasFooterLayout guard stops a
     * second footer from being added.
     */
    private fun addFooterView() {
        // The footer is added once when at least one wink still has status 0
        val filter = customWinkAdapter.data.filter { it.status == 0 }
        if (filter.isNotEmpty()) {
            if (!customWinkAdapter.hasFooterLayout()) {
                customWinkAdapter.removeAllFooterView()
                val footerView = LayoutInflater.from(this)
                    .inflate(R.layout.custom_wink_footer_view, null)
                customWinkAdapter.addFooterView(footerView)
            }
        }
    }
}
