package com.ralrofen.common.activity

import android.widget.Button
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.R
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click

/**
 * The festival greeting page opened at start-up while a festival event runs: shows the running
 * event (from the server) and closes on tap.
 */
@Route(path = "/common/festival")
class FestivalActivity : BaseActivity() {

    private val tvEvent by bind<TextView>(R.id.tv_festival_event)
    private val btnClose by bind<Button>(R.id.btn_festival_close)

    override fun getLayoutId(): Int = R.layout.activity_festival

    override fun initView() {
        btnClose.click { finish() }
        ApiService.api.getChristmasEvent().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, success = {
                if (it.status) tvEvent.text = it.eventId.replace('_', ' ').replaceFirstChar(Char::uppercase) else finish()
            }))
    }
}
