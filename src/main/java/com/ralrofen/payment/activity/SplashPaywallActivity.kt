/*
 * Shows an upgrade paywall that compares premium features with free ones and counts how often it
 * has appeared. When initView runs, it raises a stored show counter and logs a view event. It then
 * wires both feature lists and the buttons, fills the lists and sets the header text. The upgrade
 * button, the close icon and a back press each log the stored counter under their own event. A
 * PaySuccessEvent from the event bus closes the screen; bus registration happens in initView and
 * is undone in onDestroy.
 */
package com.ralrofen.payment.activity

import android.content.res.TypedArray
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.AuthorityItemBean
import com.ralrofen.common.event.PaySuccessEvent
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.AuthorityUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addLinearItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.payment.R
import com.ralrofen.payment.adapter.PaymentFeatureFreeItemAdapter
import com.ralrofen.payment.adapter.PaymentFeatureGoldItemAdapter
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

@Route(path = "/payment/SplashPaywallActivity")
class SplashPaywallActivity : BaseActivity() {
    private val tvPremiumPrivileges: TextView by bind(R.id.tv_premium_privileges)
    private val tvPremium: TextView by bind(R.id.tv_premium)
    private val tvStandard: TextView by bind(R.id.tv_standard)
    private val btnUpgrade: TextView by bind(R.id.btUpgrade)
    private val ivClose: ImageView by bind(R.id.ivClose)

    private val rvFeatureListGold: RecyclerView by bind(R.id.rvFeaturePaymentGold)
    private val rvFeatureListFree: RecyclerView by bind(R.id.rvFeaturePaymentFree)

    /**
     * Both lists go to their adapters in initListener while still empty, and readList fills these
     * same list objects afterwards, so the call order in initView matters.
     */
    private val freeDataList = ArrayList<String>()
    private val goldDateList = ArrayList<String>()

    override val layoutId: Int
        get() = R.layout.activity_splash_screen_paywall


    override fun initView() {
        EventBusHelper.register(this)
        // The counter starts at 0 when nothing is stored, so the first display stores and logs 1
        // and the second logs 2. The click and close events read this value without raising it.
        val showCount = SharedPreferenceUtil.get("OPEN_APP_UPGRADE_SHOW_COUNT", 0) + 1
        SharedPreferenceUtil.put("OPEN_APP_UPGRADE_SHOW_COUNT", showCount)
        val arrayMap = HashMap<String, String>()
        arrayMap["OPEN_APP_UPGRADE_SHOW_COUNT"] = showCount.toString()
        AnalysisHelper.logEvent("Upgrade_Popup_View", arrayMap)
        initListener()
        readList()
        initText()
    }

    private fun initText() {
        val authorityList = AuthorityUtils.getAuthorityList(resources)
        // The count in the header is the number of authority items; for example, 8 items put 8
        // into the formatted string.
        tvPremiumPrivileges.text = string(com.ralrofen.common.R.string.premium_privileges, authorityList.size)
        tvPremiumPrivileges.keepOriginTextSize(14f)
        tvPremium.keepOriginTextSize(14f)
        tvStandard.keepOriginTextSize(14f)
    }

    private fun initListener() {
        rvFeatureListGold.adapter = PaymentFeatureGoldItemAdapter(R.layout.item_payment_feature_gold,this.goldDateList)
        rvFeatureListGold.addLinearItemDecoration(false, 20.dp2Px(),true)
        rvFeatureListGold.layoutManager = LinearLayoutManager(this)
        rvFeatureListFree.adapter = PaymentFeatureFreeItemAdapter(R.layout.item_payment_feature_free,this.freeDataList)
        rvFeatureListFree.addLinearItemDecoration(false, 20.dp2Px(), false)
        rvFeatureListFree.layoutManager = LinearLayoutManager(this)
        btnUpgrade.click {
            val showCount = SharedPreferenceUtil.get("OPEN_APP_UPGRADE_SHOW_COUNT", 0)
            val arrayMap = HashMap<String, String>()
            arrayMap["OPEN_APP_UPGRADE_SHOW_COUNT"] = showCount.toString()
            AnalysisHelper.logEvent("Upgrade_Btn_Click", arrayMap)
            goUpgrade(openFrom = "Upgrade_Popup_View")
        }
        ivClose.click {
            val showCount = SharedPreferenceUtil.get("OPEN_APP_UPGRADE_SHOW_COUNT", 0)
            val arrayMap = HashMap<String, String>()
            arrayMap["OPEN_APP_UPGRADE_SHOW_COUNT"] = showCount.toString()
            AnalysisHelper.logEvent("Close_Popup", arrayMap)
            finish()
        }


    }

    /**
     * Gold titles come from AuthorityUtils, and a null title becomes an empty string, so there is
     * one gold row per authority item. Free titles come from a string array resource, and null
     * entries are skipped.
     */
    private fun readList() {
        val goldAuthorityList: List<AuthorityItemBean> =
            AuthorityUtils.getAuthorityList(resources)
        this.goldDateList.addAll(goldAuthorityList.map { it.title ?: "" })
        val freeAuthorityList: TypedArray =
            resources.obtainTypedArray(R.array.payment_authority_item_free_title)
        for (i in 0 until freeAuthorityList.length()) {
            freeAuthorityList.getString(i)?.let { freeDataList.add(it) }
        }
        // The TypedArray is recycled only after every entry has been read; it must not be used
        // after this call.
        freeAuthorityList.recycle()
    }

    /**
     * The close event is logged after the default back handling runs, with the same stored count
     * that the close icon logs.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val showCount = SharedPreferenceUtil.get("OPEN_APP_UPGRADE_SHOW_COUNT", 0)
        val arrayMap = HashMap<String, String>()
        arrayMap["OPEN_APP_UPGRADE_SHOW_COUNT"] = showCount.toString()
        AnalysisHelper.logEvent("Close_Popup", arrayMap)
    }

    /**
     * Runs on the main thread, so finish is called there; any successful payment closes the
     * paywall while it is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PaySuccessEvent) {
        finish()
    }

    override fun onDestroy() {
        // Unregistering before super stops the bus from delivering events to a destroyed activity.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }


}
