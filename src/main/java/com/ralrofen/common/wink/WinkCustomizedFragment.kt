/*
 * Shows the user's custom winks whose status equals 1, lets the user send one through a callback
 * taken from the parent fragment, and offers an entry point for creating new winks. Gold users
 * send without limit, while other users get one send per calendar day, tracked by a timestamp in
 * shared preferences, after which an upgrade dialog appears. The list and the visibility of its
 * title are rebuilt whenever an AddOrEditWinksEvent arrives on the main thread. Event-bus
 * registration happens in initView and is undone in onDestroy.
 */
package com.ralrofen.common.wink

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.CustomWinkEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.AddOrEditWinksEvent
import com.ralrofen.common.extend.setOnItemClickListenerEx
import com.ralrofen.common.manager.CustomWinkManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WinkCustomizedFragment : BaseFragment() {
    private val llAddWinks: LinearLayout by bind(R.id.ll_add_winks)
    private val tvCustomWinkTitle: TextView by bind(R.id.tvCustomWinkTitle)
    private val rvCustomWinkList: RecyclerView by bind(R.id.rvCustomWinkList)
    /**
     * The event handler reuses this one adapter instance, so setList refreshes the shown list in
     * place.
     */
    private var customWinkAdapter = CustomWinkAdapter()

    /**
     * Stays null unless the parent is a PremiumAndNormanWinkFragment; every send uses a safe call,
     * so a tap then sends nothing.
     */
    private var callback: PremiumNormanWinkInterface? = null

    override fun getLayoutResId(): Int {
        return R.layout.fragment_wink_customized
    }

    override fun initView(root: View) {
        EventBusHelper.register(this)
        // requireParentFragment throws if this fragment is not nested inside another fragment.
        requireParentFragment().also {
            if (it is PremiumAndNormanWinkFragment) {
                callback = it.callback
            }
        }
        initCustomWinkList()
    }

    private fun initCustomWinkList() {
        val wrapCustomWinkList = CustomWinkManager.instance.getCustomWinkList().filter { it.status == 1 }
        rvCustomWinkList.layoutManager = LinearLayoutManager(rvCustomWinkList.context)
        customWinkAdapter.setList(wrapCustomWinkList)
        // Position indexes the adapter's filtered list, so the id is read from the adapter, not
        // from the manager's full list.
        customWinkAdapter.setOnItemClickListenerEx { adapter, view, position ->
            //先判断是否是金牌会员，是直接发送，否就查看今天是否已经发送过，
            // 做一个标记，看今天是否发送过，以下用sp做标记
            val user = UserManager.instance.user
            if (user?.isGold() == true) {
                callback?.onSendWink((customWinkAdapter.getItem(position) as CustomWinkEntity).id)
            } else {
                // Holds the millisecond time of the last send by a non-gold user; the key is a
                // fixed literal string.
                val sendTimeToday =
                    SharedPreferenceUtil.get("KEY_CUSTOM_WINK_SEND_TODAY(user_id)", 0L)
                if (DateUtils.isToday(sendTimeToday)) {
                    //发送过，提示升级
                    showUpgradeDialog()
                } else {
                    //没有发送过，则发送，且标记
                    callback?.onSendWink((customWinkAdapter.getItem(position) as CustomWinkEntity).id)
                    // The time is stored only after a send, so a second tap on the same day shows
                    // the upgrade dialog instead.
                    SharedPreferenceUtil.put(
                        "KEY_CUSTOM_WINK_SEND_TODAY(user_id)",
                        System.currentTimeMillis()
                    )
                }
            }
        }
        rvCustomWinkList.adapter = customWinkAdapter
        // Title and list are shown or hidden together, depending on whether any wink has status 1.
        if (wrapCustomWinkList.isNotEmpty()) {
            tvCustomWinkTitle.visible(true)
            rvCustomWinkList.visible(true)
        } else {
            tvCustomWinkTitle.visible(false)
            rvCustomWinkList.visible(false)
        }
        initAddWinks()
    }

    private fun initAddWinks() {
        llAddWinks.click {
            val user = UserManager.instance.user

            // A null user falls through to the create page here, whereas in the list click a null
            // user is handled as non-gold and faces the daily limit.
            if (user != null && !user.isGold()) {
                goUpgrade(openFrom = "UPGRADE_OPEN_FROM_CUSTOM_WINK_PAGE")
            } else {
                //到新建自定义表情页面
                go("/setting/customizedWink") {
                    withBoolean("SHOW_ADD_DIALOG", true)
                }
            }
        }
    }

    private fun showUpgradeDialog() {
        // No dialog is shown when the fragment is detached and activity is null.
        this.activity?.apply {
            CustomAlertDialog(
                context = this,
                content = string(R.string.label_send_custom_wink_upgrade),
                rightText = string(R.string.label_upgrade).uppercase(),
                leftText = string(R.string.label_cancel).uppercase(),
                rightAction = {
                    AnalysisHelper.logEvent("User_Profile_Customized_Wink_Upgrade_Click_android")
                    goUpgrade(openFrom = "customized_winks")
                }, leftAction = {
                    AnalysisHelper.logEvent("User_Profile_Customized_Wink_Cancel_Click_android")
                }
            ).show()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAddOrEditWinksEvent(event: AddOrEditWinksEvent) {
        val wrapCustomWinkList = CustomWinkManager.instance.getCustomWinkList()
        // With an empty winksId nothing is removed and the list is only filtered again and
        // reloaded; removeIf acts on the list the manager returned.
        if (event.winksId.isNotEmpty()) {
            wrapCustomWinkList.removeIf {
                it.id == event.winksId
            }
        }
        val validCustomWinkList = wrapCustomWinkList.filter { it.status == 1 }
        customWinkAdapter.setList(validCustomWinkList)
        val emptyList = validCustomWinkList.isEmpty()
        tvCustomWinkTitle.visible(!emptyList)
        rvCustomWinkList.visible(!emptyList)
    }

    override fun onDestroy() {
        // Pairs with the register call in initView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
