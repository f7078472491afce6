/*
 * Scrolls a ScrollView to each registered view whose key is set as a true boolean extra on the
 * launching intent. Callers register key/view pairs with addView, call start once the views exist,
 * and call dispose to clear the pairs.
 */
package com.ralrofen.user.fragment.utils

import android.content.Intent
import android.view.View
import android.widget.ScrollView
import com.ralrofen.common.R
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.ScreenUtil
import kotlin.Pair

class ProfileScoreScrollHelper(private val intent: Intent,private val rootView: ScrollView) {

    private val refList = mutableListOf<Pair<String,View>>()

    fun addView(pair: Pair<String, View>) {
        refList.add(pair)
    }

    /**
     * Every pair whose extra is true triggers its own scroll, in the order the pairs were added. A
     * missing extra counts as false.
     */
    fun start() {
        refList.forEach {
            if (intent.getBooleanExtra(it.first, false)) {
                switchScroll(it.first,it.second)
                return@forEach
            }
        }
    }

    private fun switchScroll(key : String , view: View) {
        when(key) {
            "choose_shape" ->{
                if (R.bool.has_body_shape_info.boolean()) {
                    scrollTo(view)
                }

            }
            else -> scrollTo(view)
        }
    }

    /**
     * The scroll runs 400 ms later and targets the view's window y minus 250dp and the toolbar
     * height. For example, y 1800, 250dp = 750 px and a toolbar of 168 give 882.
     */
    private fun scrollTo(view: View) {
        view.postDelayed({
            val targetY = IntArray(2).apply {
                view.getLocationInWindow(this)
            }[1]
            val toolbar = dp2Px(250) + ScreenUtil.getToolbarHeight(rootView.context)
            rootView.smoothScrollTo(0, targetY - toolbar)
        }, 400L)
    }

    fun dispose() {
        refList.clear()
    }
}
