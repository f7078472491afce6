/*
 * Shows a three-column grid of premium wink animations and sends the chosen one as a message to
 * one user. initView registers for events, takes the parent fragment's callback and reads the user
 * id, sets up the upgrade tip, then builds the list. Tapping an item opens a PremiumWinkDialog,
 * whose confirm action calls sendPremiumWink; on success, the parent callback is told. A payment
 * success event hides the upgrade tip, and the event registration made in initView is undone in
 * onDestroy.
 */
package com.ralrofen.common.wink

import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.setOnItemClickListenerEx
import com.ralrofen.common.helper.PremiumWinkIconEntity
import com.ralrofen.common.helper.PremiumWinkLottieHelper
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.itemdecoration.decorations.GridLayoutDivider
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PremiumWinkFragment : BaseFragment() {

    /**
     * Copied from the parent PremiumAndNormanWinkFragment in initView; it stays null under any
     * other parent, so a successful send is then not reported.
     */
    private var callback: PremiumNormanWinkInterface? = null

    private val rvPremiumWink: RecyclerView by bind(R.id.rv_premium_wink)
    private val tvPremiumWinkGoldTip: AppCompatTextView by bind(R.id.tvPremiumWinkGoldTip)
    private val tvPremiumWinkBottomTip: TextView by bind(R.id.tvPremiumWinkBottomTip)

    private var premiumWinkAdapter = PremiumWinkAdapter()

    private var userId = ""

    override fun getLayoutResId(): Int = R.layout.fragment_premium_wink

    override fun initView(root: View) {
        EventBusHelper.register(this)
        (requireParentFragment() as? PremiumAndNormanWinkFragment)?.run {
            this@PremiumWinkFragment.callback = this.callback
        }

        // Falls back to an empty id when no argument was set; use newInstance so this key is
        // filled.
        userId = arguments?.getString("USER_ID") ?: ""
        tvPremiumWinkGoldTip.keepOriginTextSize(15f)
        tvPremiumWinkBottomTip.keepOriginTextSize(14f)

        // The upgrade tip is only shown to non-gold users
        UserManager.getInstance().user?.let {
            tvPremiumWinkGoldTip.visible(!it.isGold)
        }

        tvPremiumWinkGoldTip.click {
            goUpgrade(openFrom = "upgrade_premium_wink_TIP_click")
        }
        initPremiumWinkList()
    }


    private fun initPremiumWinkList() {
        val genderItemDecoration by lazy {
            GridLayoutDivider.Builder()
                .setDividerThickness(12.dp2Px())
                .setSideDividerThickness(15.dp2Px())
                .build()
        }
        rvPremiumWink.apply {
            adapter = premiumWinkAdapter
            layoutManager = GridLayoutManager(requireContext(), 3)
            addItemDecoration(genderItemDecoration)
            // Remote config wins when it has entries; otherwise the local list from
            // PremiumWinkLottieHelper is used. Either way, only entries whose displayed flag is
            // true reach the grid.
            premiumWinkAdapter.setList(
                if (TypeConfig.getInstance().premiumWink.isEmpty()) {
                    PremiumWinkLottieHelper.getLocalPremiumWinkLottieList()
                } else {
                    PremiumWinkLottieHelper.convertLottieUrl(TypeConfig.getInstance().premiumWink)
                }.filter { it.displayed }
            )
            premiumWinkAdapter.setOnItemClickListenerEx { _, _, position ->
                if (premiumWinkAdapter.data.size <= position) return@setOnItemClickListenerEx
                val item = premiumWinkAdapter.data[position]

                activity?.let { activity ->
                    AnalysisHelper.logEvent("premium_wink_list_item_click_${item.name}")
                    // The dialog passes the entity to send back through this lambda, which
                    // forwards it to sendPremiumWink.
                    PremiumWinkDialog(
                        activity, item
                    ) { iconEntity ->
                        sendPremiumWink(iconEntity)
                    }.show()
                }
            }
        }
    }

    /**
     * Public so the dialog lambda, or other callers, can send an entity directly. Only the id,
     * name and url are copied into the entity that is serialized as the message body.
     */
    fun sendPremiumWink(item: PremiumWinkIconEntity) {
        // Nothing is sent or shown when the fragment has no activity.
        activity?.let { activity ->
            showLoading()
            ApiService.getApi()
                .httpSendMessage(
                    "premium wink",
                    userId,
                    // message type of a premium wink
                    "59",
                    JsonUtil.toJson(
                        PremiumWinkIconEntity(
                            item.id,
                            item.name,
                            item.url
                        )
                    )
                )
                .compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber(
                        activity,
                        onComplete = {
                            dismissLoading()
                        },
                        onSuccess = {
                            ToastUtils.textToast("Your dynamic wink is sent!", level = ToastUtils.TOAST_LEVEL_SUCCESS)
                            callback?.sendPremiumWink(true)
                        },
                        onError = {
                            ToastUtils.textToast(it.message)
                        }
                    )
                )
        }
    }

    companion object {
        /**
         * Stores the user id under the same key that initView reads.
         */
        fun newInstance(userId: String) = PremiumWinkFragment().apply {
            arguments = bundleOf("USER_ID" to userId)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }


    /**
     * Runs on the main thread, so it can touch the view; after a payment, the upgrade tip is
     * hidden without checking the user's gold state again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun paySuccessEvent(event: PaySuccessEvent) {
        tvPremiumWinkGoldTip.visible(false)
    }

}
