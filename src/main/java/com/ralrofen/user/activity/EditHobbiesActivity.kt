/*
 * Lets the user edit their hobbies: a fixed set of preset tags whose chosen keys are combined into
 * one number in selectedKey, plus a list of custom tags kept on the server. initHobbies builds the
 * preset tags into the flow layout and stores each tag's key on its view. A click changes
 * selectedKey, and resetAllTag then updates every checkbox and the save button. Custom tags are
 * loaded, added and deleted through ApiService, and each change is written to customTags before
 * the list is refreshed. Saving, backing out unchanged, and each add or delete post a
 * ChooseHobbiesSuccessEvent.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.CustomizedHobbyEntity
import com.ralrofen.common.data.entity.IntEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.dialog.UpgradeDialog
import com.ralrofen.common.event.ChooseHobbiesSuccessEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.FlowLayout
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.CustomizedTagsAdapter
import com.ralrofen.user.dialog.AddHobbiesCustomTagsDialog

@Route(path = "/user/edit_hobbies")
class EditHobbiesActivity : BaseActivity() {
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val hobbiesFlowLayout: FlowLayout by bind(R.id.hobbiesFlowLayout)
    private lateinit var customizedTagsAdapter: CustomizedTagsAdapter
    private val customRecycler: RecyclerView by bind(R.id.recycler_customized_tags)
    private val lnlAdd: View by bind(R.id.lnlAdd)

    private val tvSelectNum: TextView by bind(R.id.tv_select_num)
    private lateinit var tvSave: TextView
    private var onCustomItemClickListener: View.OnClickListener? = null
    /**
     * Sum of the chosen preset keys, read as a bitmask by includeKey; with keys 1, 2 and 4,
     * choosing 1 and 4 gives 5.
     */
    internal var selectedKey = 0L
    internal var customTags = mutableListOf<CustomizedHobbyEntity>()
    /**
     * Set to false after any successful add or delete and never set back to true, so from then on
     * the save button stays enabled.
     */
    internal var isCustomTagsSame = true

    override fun getLayoutId(): Int {
        return R.layout.activity_edit_hobbies
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)!!.click {
            onBackCall()
        }
        // tvSave must be assigned before resetAllTag and btnEnableState run below, because
        // btnEnableState writes to it.
        tvSave = toolbar.right(
            getString(com.ralrofen.common.R.string.label_save_down),
            font = com.ralrofen.libs.R.font.mm_hind_medium
        )!!
        tvSave.click {
            // Posts the bitmask as edited and the current custom list, with the final flag true.
            EventBusHelper.post(ChooseHobbiesSuccessEvent(selectedKey, customTags, true))
            finish()
        }
        initHobbies(onItemClickListener = View.OnClickListener { v ->
            v.getTag(com.ralrofen.common.R.id.tagKey).let { key ->
                key as Long
                // Toggles one key: with selectedKey 5, clicking 4 gives 4 and 5 = 4 > 0, so 4 is
                // subtracted and 1 remains; clicking 2 adds it, giving 7.
                if (includeKey(key)) {
                    selectedKey -= key
                } else {
                    selectedKey += key
                }
                // Clicking the key-0 tag clears every other choice, and includeKey then reports
                // only that tag as checked.
                if (key == 0L)
                    selectedKey = 0

                resetAllTag()
            }
        })
        // Starts from the stored hobby, or 0 when no user is signed in, so a screen nobody has
        // edited matches the stored value.
        selectedKey = (UserManager.getInstance().user?.hobby ?: 0).toLong()
        resetAllTag()
        onCustomItemClickListener = View.OnClickListener { _ -> }
        initCustomRecycler()
        initClick()
        requestCustomizedTags()
        btnEnableState()
    }

    private fun initCustomRecycler() {
        customizedTagsAdapter = CustomizedTagsAdapter(customTags)
        customizedTagsAdapter.addChildClickViewIds(R.id.icon_delete)
        customizedTagsAdapter.setOnItemChildClickListener { _, _, position ->
            val item = customizedTagsAdapter.getItem(position)
            showDeleteDialog(item)
        }
        // Cache size 0 and a pool limit of 0 for view type 0 mean rows are built again each time,
        // not reused.
        customRecycler.setItemViewCacheSize(0)
        customRecycler.recycledViewPool.setMaxRecycledViews(0, 0)
        customRecycler.adapter = customizedTagsAdapter
        customRecycler.layoutManager = LinearLayoutManager(
                this,
                LinearLayoutManager.HORIZONTAL, false
        )
    }

    private fun onBackCall() {
        val user: UserEntity? = UserManager.getInstance().user
        val hobby = (user?.hobby ?: 0).toLong()
        // Only the preset bitmask is compared, because add and delete have already gone to the
        // server; a changed selection asks before leaving.
        if (hobby != selectedKey) {
            CustomAlertDialog.getDiscardDialog(this, false) {
                finish()
            }.show()
        } else {
            // Nothing changed, so the stored hobby is sent back along with the current custom
            // list.
            EventBusHelper.post(
                    ChooseHobbiesSuccessEvent(
                            (UserManager.getInstance().user?.hobby ?: 0).toLong(),
                            customTags,
                            true
                    )
            )
            finish()
        }
    }

    private fun initClick() {
        //添加自定义标签
        lnlAdd.setOnClickListener {
            //付费用户可以添加无限个标签
            val user: UserEntity? = UserManager.getInstance().user
            // Only a signed-in user who is not gold and has 3 or more custom tags sees the upgrade
            // dialog; with a null user the add dialog opens.
            if (user != null && !user.isGold && customTags.size >= 3) {//升级弹窗
                UpgradeDialog(this, string(R.string.tips_upgrade_for_add_tags), "Edit_Profile_Add_Customized_Hobbies").show()
            } else {
                AddHobbiesCustomTagsDialog(this, customTags) { content ->
                    addCustomizedHobby(content)
                }.show()
            }
        }
    }

    private fun initHobbies(onItemClickListener: View.OnClickListener) {
        hobbiesFlowLayout.fixInsetsByPadding()
        hobbiesFlowLayout.removeAllViews()
        // Each tag's key is stored on its view and later cast to Long in the click listener and in
        // resetAllTag, so the keys must be Longs.
        TypeConfig.getInstance().typeInterestShort.data.forEach {
            val (key, value) = it
            UIHelper.inflate(this, R.layout.item_choose_tag).apply {
                val lnlContent = findViewById<LinearLayout>(R.id.lnlContent)
                val checkbox = findViewById<CheckBox>(R.id.checkbox)
                checkbox.setBackgroundResource(R.drawable.selector_item_tag_hollow)
                checkbox.text = value
                checkbox.setTextColor(this@EditHobbiesActivity.color(com.ralrofen.libs.R.color.text_theme))
                lnlContent.setTag(com.ralrofen.common.R.id.tagKey, key)
                lnlContent.setTag(com.ralrofen.common.R.id.tagValue, value)
                lnlContent.setOnClickListener(onItemClickListener)
                // Every tag starts unchecked; the resetAllTag call in initView sets the real
                // checked state after this.
                checkbox.isChecked = false
                hobbiesFlowLayout.addView(this, null)
            }
        }
    }

    //设置个性标签
    //刷新数据
    private fun setCustomizedData(isSetList: Boolean = true) {
        // Delete passes false because it has already told the adapter about the removed row; load
        // and add hand the whole list over again.
        if (isSetList) {
            customizedTagsAdapter.setList(customTags)
        }
        customRecycler.visible(customTags.isNotEmpty())
        //刷新保存按钮的状态
        btnEnableState()
    }

    private fun includeKey(key: Long): Boolean {
        // Key 0 counts as chosen only while nothing else is chosen; any other key counts when it
        // shares a bit with selectedKey, for example 4 and 5 = 4.
        return (key == 0L && selectedKey == 0L) || ((key and selectedKey) > 0)
    }

    private var checkCount = 0

    private fun resetAllTag() {
        checkCount = 0
        val childCount = hobbiesFlowLayout.childCount
        for (i in 0 until childCount) {
            val child = hobbiesFlowLayout.getChildAt(i)
            val checkBox: CheckBox = child.findViewById(R.id.checkbox)
            // This cast depends on initHobbies storing a Long key on every child.
            val keyTag = child.getTag(com.ralrofen.common.R.id.tagKey) as Long
            val isCheck = includeKey(keyTag)
            checkBox.isChecked = isCheck
            if (isCheck) {
                checkCount++
            }
        }
        btnEnableState()
    }

    private fun btnEnableState(){
        val user: UserEntity? = UserManager.getInstance().user
        var showBtnEnable: Boolean
        var resId = com.ralrofen.common.R.color.text_theme
        // && binds tighter than ||, so saving is disabled when the bitmask matches the stored
        // hobby and the tags are unchanged, or when nothing is chosen and there are no custom
        // tags; selectedKey 0 with an empty list stays disabled even after edits.
        if (user != null && user.hobby.toLong() == selectedKey && isCustomTagsSame || (selectedKey <= 0 && customTags.isEmpty())) {
            showBtnEnable = false
            resId = com.ralrofen.common.R.color.color_888888
        } else {
            showBtnEnable = true
        }
        tvSave.isEnabled = showBtnEnable
        tvSave.setTextColor(color(resId))
    }

    override fun onBackPressed() {
        onBackCall()
    }

    //删除确认弹窗
    private fun showDeleteDialog(bean: CustomizedHobbyEntity) {
        val hintTip = string(R.string.hint_delete_tags)
        val confirm = string(com.ralrofen.common.R.string.label_YES)
        val cancel = string(com.ralrofen.common.R.string.label_cancel)
        CustomAlertDialog(this, "", hintTip, cancel, confirm, onClickListener = {
            deleteHobbies(bean.id.toLong())
        }).show()
    }

    internal fun addCustomizedHobby(content: String) {
        // Runs with a loading indicator; on success the id returned by the server becomes the new
        // tag's id and the tag goes to the front of the list.
        ApiService.getApi().addCustomizedHobby(content)
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(
                        HttpResultSubscriber(this, onSuccess = { bean: IntEntity ->
                            val entity = CustomizedHobbyEntity(content, bean.result)
                            customTags.add(0, entity)
                            isCustomTagsSame = false
                            setCustomizedData()
                            EventBusHelper.post(ChooseHobbiesSuccessEvent(selectedKey, customTags, false))
                            ToastUtils.textToast(string(R.string.label_hobbies_pending_tips), level = ToastUtils.TOAST_LEVEL_SUCCESS)
                        }, onError = { error -> ToastUtils.textToast(error.message, level = ToastUtils.TOAST_LEVEL_FAIL) })
                )
    }

    internal fun requestCustomizedTags() {
        dataLoading.showLoading()
        // A null user sends user id 0.
        ApiService.getApi().getCustomizedHobby(UserManager.getInstance().user?.userId?.toInt() ?: 0)
                .compose(RxUtil.ioMain())
                .subscribe(
                        HttpResultSubscriber(onSuccess = { result: List<CustomizedHobbyEntity> ->
                            dataLoading.showContentView()
                            customTags.addAll(result)
                            setCustomizedData()
                        }, onError = {
                            dataLoading.showErrorView {
                                // The error view's retry calls this method again, which shows the
                                // loading state once more.
                                requestCustomizedTags()
                            }
                        })
                )
    }

    //删除自定义标签
    private fun deleteHobbies(id: Long) {
        // Removes the local row only after the server confirms, looking it up by id and not by
        // position, since the list may have changed while the request was running.
        ApiService.getApi().deleteHobby(id.toString())
                .compose(RxUtil.ioMain())
                .compose(withLoading())
                .subscribe(
                        HttpResultSubscriber(onSuccess = { _: BooleanEntity ->
                            val index = customTags.indexOfFirst { it.id.toLong() == id }
                            customTags.removeAt(index)
                            customizedTagsAdapter.notifyItemRemoved(index)
                            isCustomTagsSame = false
                            setCustomizedData(isSetList = false)
                            EventBusHelper.post(ChooseHobbiesSuccessEvent(selectedKey, customTags, false))
                        }, onError = { ToastUtils.textToast(it.message) })
                )
    }
}
