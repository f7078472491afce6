package widget

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import com.ralrofen.common.extend.load
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.extend.click
import com.ralrofen.spark.R

/**
 * Shown to a member who is not premium after passing on someone who had liked them: the match
 * was missed; upgrading lets them rewind.
 */
class MissMatchPop(context: Context, private val avatar: String) :
    Dialog(context, com.ralrofen.common.R.style.MasonAppTheme_Dialog) {

    init {
        setContentView(R.layout.spark2_pop_miss_match)
        window?.attributes = window?.attributes?.apply {
            width = (context.resources.displayMetrics.widthPixels * 0.85).toInt()
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        findViewById<ImageView>(R.id.iv_spark_pop_avatar).load(avatar, isCircle = true)
        findViewById<Button>(R.id.bt_spark_pop_upgrade).click {
            dismiss()
            goUpgrade("PAYMENT_BANNER_INDEX_SPARK", eventName = "Spark_Miss_Match_Upgrade")
        }
        findViewById<Button>(R.id.bt_spark_pop_ok).click { dismiss() }
    }
}
