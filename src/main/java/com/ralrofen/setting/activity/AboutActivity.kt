/*
 * Hosts the about screen: a toolbar with a back button and an uppercase title, above a container
 * that holds one about fragment.
 */
package com.ralrofen.setting.activity

import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R
import com.ralrofen.setting.fragment.AboutFragment

class AboutActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_about

    override fun initView() {
        getToolbar().apply {
            left(CommonR.drawable.icon_back).click { finish() }
            // An empty string is passed at creation, then replaced by the string resource below.
            center("", CommonR.color.text_theme).apply {
                isAllCaps = true
                setText(CommonR.string.setting_title_about)
            }
        }
        // The add is skipped when the container already holds a fragment, such as one restored
        // after recreation, so fragments never stack.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, AboutFragment()).commit()
        }
    }

}
