/*
 * Shows the other-platforms screen: it loads its layout and sets up a toolbar with a back arrow
 * that finishes the activity and an all-caps title.
 */
package com.ralrofen.setting.activity

import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.setting.R

/// <summary>
/// 其他平台
/// </summary>
class OtherPlatformsActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_other_platforms
    }

    override fun initView() {
        getToolbar().apply {
            left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
            // The title is created empty and then filled from a string resource.
            center("", com.ralrofen.common.R.color.text_theme).apply {
                isAllCaps = true
                setText(R.string.label_other_platforms_title)
            }
        }
    }
}
