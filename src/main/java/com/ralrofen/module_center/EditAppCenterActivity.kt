/*
 * Lets the user reorder and remove entries in their app center list without touching the stored
 * list until they save. initView copies AppCenterManager's list into tempMyAppList, which the
 * adapter displays and every edit changes. isChange compares the two lists to enable the save
 * button and to decide whether leaving asks for confirmation. Saving sends the ordered ids to the
 * server and, on success, replaces the manager's list and posts ChangeAppCenterEvent. Drags are
 * tracked by the adapter and applied to the working list once, when the drag ends.
 */
package com.ralrofen.module_center

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.entity.AppCenterEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.ChangeAppCenterEvent
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ManagePhotoItemTouchHelperCallback
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import java.util.Locale

@Route(path = "/tabAppCenter/editAppCenter")
class EditAppCenterActivity : BaseActivity() {
    /**
     * Save button from the toolbar; it is null until initView assigns it, and updateRightView uses
     * ?. so it does nothing before then.
     */
    private var rightView: TextView? = null
    private val mAppCenterLoadingView: DataLoadingView by bind(R.id.app_center_loading)
    private val recycler: RecyclerView by bind(R.id.recycler)
    private val emptyView: TextView by bind(R.id.tv_empty_view_message)

    private val tvActionTip: TextView by bind(R.id.tv_action_tip)

    /**
     * Working copy that drags and deletes change; the list in AppCenterManager is replaced by it
     * only after a successful save.
     */
    internal val tempMyAppList = mutableListOf<AppCenterEntity>()

    override fun getLayoutId(): Int {
        return R.layout.activity_edit_app
    }

    override fun initView() {
        // Copying the elements rather than the list reference keeps the manager's list unchanged
        // while the user edits.
        AppCenterManager.getInstance().myAppList.forEach {
            tempMyAppList.add(it)
        }
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            // Unsaved edits bring up the save dialog instead of closing.
            if (isChange()) showDialog() else finish()
        }

        toolbar.center(string(com.ralrofen.common.R.string.my_fav_apps_showing_profile), textSize = 16f)

        val saveView = toolbar.right(string(com.ralrofen.common.R.string.label_save_up).uppercase(Locale.getDefault()))
        saveView.click {
            updateAppCenter(true)
        }
        rightView = saveView
        recycler.layoutManager = object : LinearLayoutManager(this) {}
        recycler.adapter = myAppCenterAdapter
        val callback = ManagePhotoItemTouchHelperCallback(myAppCenterAdapter)
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(recycler)
        // The button starts disabled because the working copy still equals the stored list; the
        // reorder tip shows only with two or more apps, the same condition canDrag uses.
        updateRightView()
        tvActionTip.visible(tempMyAppList.size > 1)
    }

    override fun onBackPressed() {
        if (isChange()) showDialog() else finish()
    }

    /**
     * Cancel discards the edits by finishing; Save closes the screen only after the server accepts
     * the list.
     */
    private fun showDialog() {
        CustomAlertDialog(context = this,
            content = string(com.ralrofen.common.R.string.my_app_save),
            leftText = string(com.ralrofen.libs.R.string.label_CANCEL),
            rightText = string(com.ralrofen.common.R.string.label_save_up),
            leftBtnColor = com.ralrofen.common.R.color.color_666666,
            rightBtnColor = com.ralrofen.common.R.color.text_theme,
            leftAction = { finish() },
            rightAction = { updateAppCenter(true) }
        ).show()
    }

    /**
     * Throws away the edits by reloading the stored list, then refreshes the rows, the tip, the
     * save button and, when there are apps, the content view.
     */
    private fun recoverAppList() {
        tempMyAppList.clear()
        tempMyAppList.addAll(AppCenterManager.getInstance().myAppList)
        myAppCenterAdapter.notifyDataSetChanged()
        tvActionTip.visible(tempMyAppList.size > 1)
        updateRightView()
        if (tempMyAppList.isNotEmpty()) {
            mAppCenterLoadingView.showContentView()
        }

    }

    /**
     * remove matches by equality, so only the first equal entry is dropped; deleting the last app
     * swaps in the empty view, whose add-apps button just closes this screen.
     */
    internal fun removeApp(item: AppCenterEntity) {
        tempMyAppList.remove(item)
        myAppCenterAdapter.notifyDataSetChanged()
        updateRightView()
        tvActionTip.visible(tempMyAppList.size > 1)
        if (tempMyAppList.isEmpty()) {
            mAppCenterLoadingView.showEmptyView()

            val tvAddApp = findViewById<TextView>(R.id.tv_add_apps)
            tvAddApp.click {
                finish()
            }
        }
    }


    /**
     * Does nothing when there is no change, so no request is sent. The manager list is replaced
     * and the event is posted only once the server has saved the list; on an error the message
     * is shown and the screen stays open with the edits.
     */
    private fun updateAppCenter(needExit: Boolean) {
        if (!isChange()) return
        // Ids go in their current order, comma-joined: ids 5, 12 and 3 become "5,12,3".
        ApiService.api.updateAppCenter(tempMyAppList.map { it.id }.toList().joinToString(","))
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(
                onSuccess = {
                    AppCenterManager.getInstance().myAppList = tempMyAppList.toList()
                    EventBusHelper.post(ChangeAppCenterEvent())
                    if (needExit) finish()
                },
                onError = { ToastUtils.textToast(it.message) },
                onComplete = { }
            ))

    }

    /**
     * A change means the sizes differ or some position holds an entry not equal (==) to the stored
     * one; the size check runs first, so indexing the stored list stays in range. The same apps in
     * a new order count as a change.
     */
    private fun isChange(): Boolean {
        return tempMyAppList.size != AppCenterManager.getInstance().myAppList.size || tempMyAppList.filterIndexed { index, appCenterEntity ->
            appCenterEntity != AppCenterManager.getInstance().myAppList[index]
        }.isNotEmpty()
    }

    internal fun updateRightView() {
        val enable = isChange()
        // Save is tappable and in the theme color only while there are unsaved edits.
        rightView?.isEnabled = enable
        rightView?.setTextColor(getColor(if (enable) com.ralrofen.common.R.color.text_theme else com.ralrofen.common.R.color.text_sub_theme))
    }

    /**
     * Binds tempMyAppList and receives drag callbacks from ManagePhotoItemTouchHelperCallback; one
     * drag reports many onItemMove steps and then one onClearView.
     */
    inner class MyAppCenterAdapter(private val itemClick: (item: AppCenterEntity) -> Unit, val onItemMoved: (fromPosition: Int, toPosition: Int) -> Unit) : RecyclerView.Adapter<MyAppCenterAdapter.MyAppViewHolder>(), ManagePhotoItemTouchHelperCallback.ItemTouchHelperAdapter {
        /**
         * Start of the current drag and its latest target; -1 means no drag is in progress.
         */
        private var moveFomPosition = -1
        private var moveToPosition = -1
        override fun onItemMove(fromPosition: Int, toPosition: Int) {
            // Only the views move here; tempMyAppList stays as it was until onClearView applies
            // the whole drag.
            notifyItemMoved(fromPosition, toPosition)
            // Keeping the first from-position turns a drag of several steps, 0→1→2, into one move
            // 0→2.
            if (moveFomPosition == -1) moveFomPosition = fromPosition
            moveToPosition = toPosition
        }

        override fun canDrag(position: Int): Boolean {
            return tempMyAppList.size > 1
        }

        override fun onClearView() {
            // A clear with no move recorded, such as a touch without dragging, changes nothing.
            if (moveFomPosition == -1 || moveToPosition == -1) return
            // A drag that ends where it began is not reported; either way the fields are reset for
            // the next drag.
            if (moveFomPosition != moveToPosition && tempMyAppList.size > 1) onItemMoved(moveFomPosition, moveToPosition)
            moveFomPosition = -1
            moveToPosition = -1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyAppViewHolder {
            val view = UIHelper.inflate(this@EditAppCenterActivity, R.layout.item_edit_my_app_center_list, parent, false)
            return MyAppViewHolder(view)
        }

        override fun getItemCount(): Int {
            return tempMyAppList.size
        }

        override fun onBindViewHolder(holder: MyAppViewHolder, position: Int) {
            val item = tempMyAppList[position]
            // For ids 43 and 44 the stored title is replaced by a resource string chosen by the
            // moment_need_video_tab flag.
            if (item.id == 43 || item.id == 44) {
                if (boolean_(com.ralrofen.common.R.bool.moment_need_video_tab)) {
                    holder.title.text = string(com.ralrofen.common.R.string.app_center_moment_videos_title)

                } else {
                    holder.title.text = string(com.ralrofen.common.R.string.app_center_moment_title)
                }
            }else {
                holder.title.text = item.title
            }

            holder.appDesc.visible(item.content.isNotEmpty())
            holder.appDesc.text = item.content
            holder.ivDelete.click { itemClick(item) }
            holder.ivIcon.setImageResource(item.icon)
            // The upgrade badge shows only for apps needing the gold icon when a user is loaded
            // and isGold is false; a null user or a gold user hides it.
            holder.tvUpgrade.visible(item.needGoldIcon && UserManager.getInstance().user?.isGold?.not() == true)
        }

        inner class MyAppViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var title: TextView = itemView.findViewById(R.id.appTitle)
            var appDesc: TextView = itemView.findViewById(R.id.appDesc)
            var ivDelete: TextView = itemView.findViewById(R.id.appDelete)
            var ivIcon: ImageView = itemView.findViewById(R.id.appIcon)
            var tvUpgrade: TextView = itemView.findViewById(R.id.tvUpgrade)
        }


    }

    /**
     * Created on first use in initView; delete taps call removeApp, and a finished drag reorders
     * the list, so [A,B,C,D] moved 0→2 becomes [B,C,A,D] after removeAt(0) and then add(2, A).
     */
    private val myAppCenterAdapter: MyAppCenterAdapter by lazy {
        MyAppCenterAdapter(itemClick = { removeApp(it) }, onItemMoved = { fromPosition, toPosition ->
            // Apply the finished drag to the working list
            tempMyAppList.add(toPosition, tempMyAppList.removeAt(fromPosition))
            updateRightView()
        })
    }
}
