/*
 * Shows a waiting screen with a progress ring, an HH:MM:SS countdown, and a button whose label and
 * target depend on gold status. The ring's maximum is one day in seconds and is set once per view.
 * An observer bound to the view's lifecycle updates the ring and the text on each config emission.
 */
package fragment

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.widget.CircleProgressView
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.spark.R

class WaitingFragment : BaseFragment() {

    companion object {
        private const val COUNT_TIME_INTERVAL_DAY = 86400000L
    }

    private val cpvTime by bind<CircleProgressView>(R.id.cpv_time)
    private val tvCount by bind<TextView>(R.id.tv_count)
    private val btUpgrade by bind<Button>(R.id.btUpgrade)
    private val tvContent by bind<TextView>(R.id.tvContent)

    private var hasInitMaxProgress = false

    override fun getLayoutResId(): Int {
        return R.layout.fragment_waiting
    }

    override fun initView(root: View) {
        // A missing user counts as not gold, so the upgrade path is shown.
        val isGlod = UserManager.getInstance().user?.isGold ?: false
        if (isGlod) {
            tvContent.text = string(R.string.waiting_content_gold)
            btUpgrade.text = string(com.ralrofen.common.R.string.message_now)
            btUpgrade.click {
                ActivityStack.goSubscription(from = PaymentFrom.SPARK_END_TIMER)
            }
        } else {
            tvContent.text = string(R.string.three_rounds_today)
            btUpgrade.text = string(com.ralrofen.common.R.string.label_upgrade_now)
            btUpgrade.click {
                goUpgrade("PAYMENT_BANNER_INDEX_SPARK", eventName = "Spark_Unlock_Round")
            }
        }

        // The flag is cleared when the view is destroyed, so each new view gets the ring's scale
        // set once.
        if (!hasInitMaxProgress) {
            // 86400000 / 1000 = 86400, so the ring's scale is one day in seconds, the same unit as
            // currentProgress.
            cpvTime.maxProgress = (COUNT_TIME_INTERVAL_DAY / 1000).toFloat()
            hasInitMaxProgress = true
        }

        // Bound to viewLifecycleOwner, so the observer stops when the view is destroyed, and a
        // recreated view adds a fresh one.
        ServiceConfigManager.getInstance().configLiveDate.observe(viewLifecycleOwner, Observer {
            val time = it.remainTime
            if (cpvTime.maxProgress > 0) {
                // remainTime is in milliseconds; 3,600,000 ms becomes 3600, a twenty-fourth of the
                // ring.
                cpvTime.currentProgress = time.toFloat() / 1000
            }
            // For example, remainTime 3,723,000 ms gives hour 1, leave 123,000, min 2 and second
            // 3, shown as 01:02:03.
            val hour = time / 1000 / 60 / 60
            //计算剩余毫秒数
            val leave = time - hour * 60 * 60 * 1000
            //计算剩余秒数
            val min = leave / 1000 / 60
            val second = leave / 1000 - min * 60
            var hourForStr = "$hour"
            // Each part is zero-padded to two digits; values of 10 or more are shown as they are.
            if (hour < 10) {
                hourForStr = "0$hour"
            }
            var minForStr = "$min"
            if (min < 10) {
                minForStr = "0$min"
            }
            var secondForStr = "$second"
            if (second < 10) {
                secondForStr = "0$second"
            }
            tvCount.text = "$hourForStr:$minForStr:$secondForStr"
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
        hasInitMaxProgress = false
    }

    override fun onResume() {
        super.onResume()
        // Logged on every resume, not only the first showing.
        AnalysisHelper.logEvent("Spark_Unlock_Page_View")
    }

}
