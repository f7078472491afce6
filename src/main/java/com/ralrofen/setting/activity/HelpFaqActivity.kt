/*
 * Hosts the FAQ list fragment under a toolbar whose title scrolls the list to the top. The
 * fragment is reused from the container when present, otherwise created and added once.
 */
package com.ralrofen.setting.activity

import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.setting.R
import com.ralrofen.setting.fragment.FaqFragment
import com.ralrofen.common.R as CommonR

@Route(path = "/setting/help_fqa")
class HelpFaqActivity : BaseActivity() {

    private val fragment: FaqFragment by lazy {
        // After recreation the restored fragment is found in the container, which avoids stacking
        // a duplicate.
        supportFragmentManager.findFragmentById(R.id.container) as? FaqFragment ?: FaqFragment()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_help_faq
    }

    override fun initView() {
        getToolbar().apply {
            left(CommonR.drawable.icon_back).click {
                finish()
            }
            center(string(CommonR.string.setting_title_help)).click {
                fragment.goListTop()
            }
        }
        // commitNow attaches the fragment at once, so it is in place as soon as initView returns.
        if (!fragment.isAdded) supportFragmentManager.beginTransaction()
            .add(R.id.container, fragment)
            .commitNowAllowingStateLoss()
    }
}
