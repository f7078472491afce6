package widget

import android.app.Dialog
import android.content.Context
import android.view.ViewGroup
import android.widget.Button
import com.ralrofen.libs.extend.click
import com.ralrofen.spark.R

/**
 * Shown once the user has liked 5 cards in a day: likes turn into matches when the other person
 * likes back.
 */
class CardLikeTipPop(context: Context) : Dialog(context, com.ralrofen.common.R.style.MasonAppTheme_Dialog) {

    init {
        setContentView(R.layout.spark2_pop_card_like_tip)
        window?.attributes = window?.attributes?.apply {
            width = (context.resources.displayMetrics.widthPixels * 0.85).toInt()
            height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        findViewById<Button>(R.id.bt_spark_pop_ok).click { dismiss() }
    }
}
