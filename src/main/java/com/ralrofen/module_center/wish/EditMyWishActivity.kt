/*
 * Lets the user edit their life wish: it loads the stored wish, fills the editor with it, and
 * enables saving only for text that is long enough and changed. `lifeWishEntity` holds the loaded
 * wish, so both the save-button check and the exit prompt compare against it. Each successful load
 * or save writes the wish into the current user in `UserManager` and reassigns that user. A save
 * also posts `UpdateWishEvent` and closes the screen.
 */
package com.ralrofen.module_center.wish

import com.alibaba.android.arouter.facade.annotation.Route
import android.graphics.Rect
import android.view.MotionEvent
import android.widget.EditText
import android.widget.TextView

import com.ralrofen.common.data.entity.LifeWishEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.UpdateWishEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R

@Route(path = "/tabAppCenter/editLifeWish")
class EditMyWishActivity : BaseActivity() {
    private val dataLoading by bind<DataLoadingView>(R.id.dataLoading)
    private val etContent by bind<EditText>(com.ralrofen.moment.R.id.et_content)
    private var lifeWishEntity: LifeWishEntity? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_edit_my_life_wish
    }

    override fun initView() {
        toolbar.center(string(com.ralrofen.common.R.string.app_center_my_life_wish_title))
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            showBackDialog()
        }

        // `rightText` is lateinit, so it must be assigned here before `wrapperContent` or
        // `setRightState` can touch it.
        rightText = toolbar.right(string(com.ralrofen.common.R.string.label_save_up))
        // The editor is limited to 50–4000 characters, and the callback re-checks the save button
        // state.
        etContent.wrapperContent(this, {
            minCount = 50
            maxCount = 4000
            padding = Rect(15.dp.toInt(), 8.dp.toInt(), 15.dp.toInt(), 0)
        }, {
            setRightState()
            true
        })

        rightText.click {
            postData()
        }
        // Runs before the wish has loaded, while `lifeWishEntity` is still null, so the empty
        // editor leaves saving disabled.
        setRightState()
        requestDate()
    }

    /**
     * The loading view is shown until the request ends; `finish` then shows the content on success
     * or failure alike.
     */
    private fun requestDate() {
        dataLoading.showLoading()
        ApiService.api.getMyWishInfo()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                this.lifeWishEntity = it
                etContent.setText(it.content)
                if (it.content.isNotEmpty()) {
                    // The cursor lands after the last character of the loaded text.
                    etContent.setSelection(etContent.text.length)
                }
                UserManager.getInstance().user?.wishGoal = it
                UserManager.getInstance().user = UserManager.getInstance().user
                setRightState()
            }, finish = {
                dataLoading.showContentView()
            })
            )
    }

    /**
     * Sends the trimmed text to the API. On success it shows a pending-info toast, caches the new
     * wish on the user, notifies listeners and closes. On failure it shows the error message and
     * stays open.
     */
    private fun postData() {
        ApiService.api.updateWishInfo(content = etContent.text.trim().toString())
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(onSuccess = {
                ToastUtils.textToast(
                    string(com.ralrofen.common.R.string.label_info_pending_tips),
                    level = ToastUtils.TOAST_LEVEL_SUCCESS
                )
                UserManager.getInstance().user?.wishGoal =
                    LifeWishEntity(etContent.text.trim().toString())
                UserManager.getInstance().user = UserManager.getInstance().user
                EventBusHelper.post(UpdateWishEvent())
                finish()
            }, onFail = {
                ToastUtils.textToast(it.message)
            }, finish = {
            }))
    }

    // Saving is allowed only for at least 50 trimmed characters that differ from the stored wish
    private fun setRightState() {
        // Example: 49 trimmed characters disable saving; 60 characters equal to the trimmed stored
        // content also disable it; 60 changed characters enable it.
        val bool =
            ((etContent.text.trim().length == 0)
                    || etContent.text.trim().length < 50
                    || etContent.text.trim().toString() == lifeWishEntity?.content?.trim()
                .toString())
        if (bool) {
            rightText.setTextColor(color(com.ralrofen.common.R.color.text_sub_theme))
            rightText.isEnabled = false
        } else {
            rightText.setTextColor(color(com.ralrofen.common.R.color.text_theme))
            rightText.isEnabled = true
        }
    }

    private lateinit var rightText: TextView
    private fun showBackDialog() {
        // Asks for confirmation only when the trimmed text is non-empty and differs from the
        // stored wish, so an emptied editor exits without a prompt.
        if (etContent.text.trim().isNotEmpty() && (etContent.text.trim().toString() != lifeWishEntity?.content?.trim()
                .toString())
        )
            CustomAlertDialog(
                mActivity = this,
                messageText = "DISCARD YOUR POST?",
                leftButtonText = "CANCEL",
                rightButtonText = "DISCARD",
                clickLeft = {
                },
                clickRight = {
                    finish()
                }
            ).show()
        else finish()
    }

    /**
     * The system back action goes through the same unsaved-change check as the toolbar back icon.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A touch outside `etContent` hides the keyboard, and the event is still passed on as
        // usual.
        hideInputWhenTouchOtherView(ev, mutableListOf(etContent))
        return super.dispatchTouchEvent(ev)
    }
}
