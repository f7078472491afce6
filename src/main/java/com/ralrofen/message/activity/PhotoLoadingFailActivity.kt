/*
 * Shows a fixed photo-loading-failure layout under a black toolbar, whose white back icon closes
 * the screen.
 */
package com.ralrofen.message.activity

import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.message.R

class PhotoLoadingFailActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_photo_loaing_fail
    override fun initView() {
        val toolbar = getToolbar()
        toolbar.left(com.ralrofen.common.R.drawable.icon_back_white).click {
            finish()
        }
        toolbar.setBackgroundColor(toolbar.color(com.ralrofen.common.R.color.black))
    }
}
