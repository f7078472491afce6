/*
 * Requests boost info once when the screen opens and shows how many boosts are left and whether
 * one is running; nothing refreshes it afterwards.
 */
package com.ralrofen.user.activity

import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.user.R

/** My boosts: how many are left and the minutes left of the running one. */
@Route(path = "/user/boostRecord")
class BoostRecordActivity : BaseActivity() {
    private val tvRemaining: TextView by bind(R.id.tv_boost_remaining)
    private val tvRunning: TextView by bind(R.id.tv_boost_running)

    override fun getLayoutId(): Int = R.layout.activity_boost_record

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(getString(R.string.label_my_boosts))
        ApiService.api.getBoostInfo().compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(this, { boost ->
            tvRemaining.text = getString(R.string.label_boosts_left, boost.boostsRemainCount)
            // The running time is the larger of the normal and gift remaining times, treated as
            // seconds.
            val seconds = maxOf(boost.normalBoostsRemainTime, boost.giftBoostsRemainTime)
            // (seconds + 59) / 60 rounds up to whole minutes, so 61 shows 2 and 1 shows 1. Zero or
            // less shows the not-running text instead.
            tvRunning.text = if (seconds > 0) getString(R.string.label_boost_running, (seconds + 59) / 60) else getString(R.string.label_boost_not_running)
        }))
    }
}
