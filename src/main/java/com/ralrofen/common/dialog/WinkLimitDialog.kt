/*
 * Shows a full-width popup about a limit on winks or likes, picked by type. onCreate fills the
 * title, content text and image from that type and makes both buttons cancel the dialog. It also
 * subscribes to the service config LiveData, so each emitted remaining time is written into the
 * hour, minute and second fields.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.ralrofen.common.R
import com.ralrofen.common.manager.ServiceConfigManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.Flog

class WinkLimitDialog(context: Context,private val userName:String,private val type:Int) :

    Dialog(context, R.style.MoreDialog) {

    private val ivTitle by bind<ImageView>(R.id.ivTitle)
    private val tvHour by bind<TextView>(R.id.tvHour)
    private val tvMinute by bind<TextView>(R.id.tvMinute)
    private val tvSecond by bind<TextView>(R.id.tvSecond)
    private val tvTitle by bind<TextView>(R.id.tvTitle)
    private val tvContent by bind<TextView>(R.id.tvContent)
    private val btUpgrade by bind<Button>(R.id.btUpgrade)
    private val btLate by bind<Button>(R.id.btLate)

    companion object {
        const val TYPE_WINK = 0
        const val TYPE_LIKE = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_wink_limit)

        window?.apply {
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        }

        // Any type other than the two constants puts an empty word into both strings below and
        // leaves the title image at its layout default.
        val typeString = when(type){
            TYPE_WINK -> "Winks"
            TYPE_LIKE -> "Likes"
            else -> ""
        }
        tvTitle.text = context.getString(R.string.until_you_get_more_x,typeString)
        tvContent.text = context.getString(R.string.don_t_lose_x_upgrade_to_premium_to_get_unlimited_x_now,
            StringUtils.deleteSugar(userName),typeString)

        when(type){
            TYPE_WINK ->ivTitle.setImageResource(R.drawable.pop_out_of_winks)
            TYPE_LIKE ->ivTitle.setImageResource(R.drawable.pop_out_of_likes)
        }

        // Opens the upgrade screen with fixed source tags, then cancels. Both buttons end in
        // cancel, so cancel listeners fire either way.
        btUpgrade.click {
            goUpgrade(
                "PAYMENT_BANNER_INDEX_MORE_FEATURE",
                openFrom = "Wink_Upgrade_Button"
            )
            cancel()

        }

        btLate.click {
            cancel()
        }

        // The observer follows the current activity's lifecycle, not the dialog's, so it keeps
        // receiving updates after dismissal until that activity is destroyed. With no current
        // activity, the time fields keep their layout text.
        ActivityStackManager.getInstance().currentActivity()?.let { activity ->
            ServiceConfigManager.getInstance().configLiveDate.observe(activity) {
                // remaining time in milliseconds, shown as hh:mm:ss
                val spaceTime: Int = it.remainTime / 1000
                // Example: a remainTime of 3725000 gives 3725 s, so hour 1, minute (3725-3600)/60
                // = 2 and second 5, shown as 01:02:05. Hours are not capped.
                val hour: Int = spaceTime / 60 / 60
                val minute: Int = (spaceTime - hour * 60 * 60) / 60
                val second: Int = spaceTime % 60
                tvHour.text = if (hour < 10) "0$hour" else hour.toString()
                tvMinute.text = if (minute < 10) "0$minute" else minute.toString()
                tvSecond.text = if (second < 10) "0$second" else second.toString()
            }
        }
    }

    override fun show() {
        super.show()
        Flog.e("lifeCycle dialog", "show==" + javaClass.name)
    }
}
