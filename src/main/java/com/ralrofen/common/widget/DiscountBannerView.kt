package com.ralrofen.common.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.R
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.LifecycleHandler

/**
 * The promotion banner over the discover tab: the offer and the time it has left, counting down
 * each second while [initPaymentPlan]'s owner lives. A tap opens the upgrade page. The
 * promotion's top-bar picture, once loaded, becomes the background ([setDiscountBannerBg]).
 */
class DiscountBannerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val tvOffer = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 14f
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
        text = string(R.string.disc2_discount_banner)
    }
    private val tvTime = TextView(context).apply {
        setTextColor(Color.WHITE)
        textSize = 13f
        gravity = Gravity.CENTER_VERTICAL or Gravity.END
    }
    private var handler: LifecycleHandler? = null
    /** When the promotion ends, in elapsed-realtime ms. */
    private var endAt = 0L

    init {
        setBackgroundColor(Color.parseColor("#FFC2185B"))
        val padding = 12.dp2Px()
        setPadding(padding, 8.dp2Px(), padding, 8.dp2Px())
        addView(tvOffer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL))
        addView(tvTime, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL or Gravity.END))
        click {
            goUpgrade("PAYMENT_BANNER_INDEX_DISCOVER", openFrom = "Discover_Discount_Banner")
        }
    }

    /** Starts showing the running promotion's remaining time, for as long as [owner] lives. */
    fun initPaymentPlan(owner: LifecycleOwner) {
        handler?.removeCallbacksAndMessages(null)
        val remainingSeconds = PaymentPlanManager.instance.paymentPlanLiveData.value?.promo?.remainingTime ?: 0
        endAt = android.os.SystemClock.elapsedRealtime() + remainingSeconds * 1000L
        handler = LifecycleHandler(owner)
        tick()
    }

    private fun tick() {
        val left = ((endAt - android.os.SystemClock.elapsedRealtime()) / 1000).coerceAtLeast(0)
        tvTime.text = if (left > 0) {
            string(R.string.disc2_discount_banner_time, "%02d:%02d:%02d".format(left / 3600, left / 60 % 60, left % 60))
        } else ""
        if (left > 0) handler?.postDelayed({ tick() }, 1000)
    }

    /** The promotion's picture as the banner's background. */
    fun setDiscountBannerBg(bitmap: Bitmap) {
        background = BitmapDrawable(resources, bitmap)
    }
}
