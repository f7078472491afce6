/*
 * Dialog shown for a contest, with a button that opens the blog help-fund page and closes it. The
 * window is centered at screen width minus 24 dp. Overriding dismiss makes each close, by button
 * or otherwise, send a record call for contestId.
 */
package com.ralrofen.common.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.ralrofen.common.R
import com.ralrofen.common.manager.AppCenterManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.router.go
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.ScreenUtil

class ContestDialog(context: Context, private val contestId: String) : Dialog(context, R.style.MasonAppTheme_Dialog) {
    private val tvGoCommunity by bind<TextView>(R.id.tv_go_community)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_contest)
        window?.let {
            it.setGravity(Gravity.CENTER)
            // Leaves 24 dp of margin split across the two sides; the height follows the content.
            it.attributes.width = ScreenUtil.getScreenWidth() - 24.dp2Px()
            it.attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        tvGoCommunity.click {
            go("/blog/help_fund") {
                withString("contest_id", AppCenterManager.instance.blogContestId)
            }
            dismiss()
        }
    }

    override fun dismiss() {
        recordContestPop()
        super.dismiss()
    }

    private fun recordContestPop() {
        // Fire-and-forget: subscribed with no handlers, so the response is ignored and dismissal
        // doesn't wait for it.
        ApiService.api.recordContestPop(contestId).compose(RxUtil.ioMain()).subscribe()
    }
}
