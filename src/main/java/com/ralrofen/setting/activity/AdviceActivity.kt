/*
 * Shows the tips list in one filter fragment, under a title that scrolls the list back to the top
 * when tapped.
 */
package com.ralrofen.setting.activity

import android.widget.ImageView
import com.alibaba.android.arouter.facade.annotation.Route
import android.widget.TextView

import com.ralrofen.common.R as CommonR
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R
import com.ralrofen.setting.fragment.AdviceFilterFragment

/**
 * 使用技巧，单独写个界面展示advice
 */
@Route(path = "/setting/advice")
class AdviceActivity : BaseActivity() {

    /**
     * Reuses the fragment already in the container, such as one restored after recreation, or else
     * creates a new one. Resolution happens on first use in initView.
     */
    private val fragment by lazy {
        supportFragmentManager.findFragmentById(R.id.container) as? AdviceFilterFragment ?: AdviceFilterFragment()
    }

    override fun getLayoutId() = R.layout.activity_advice

    override fun initView() {
        findViewById<ImageView>(R.id.back).click { finish() }
        findViewById<TextView>(R.id.title).apply {
            text = getString(CommonR.string.setting_title_tips) + "(" + "1,400+" + ")"
            click { fragment.scrollToTop() }
        }
        // Only a newly created fragment is added, because a reused one is already attached.
        if (!fragment.isAdded) supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()
    }

}
