/*
 * Loads the picture whose address comes in the "bolt_image" extra into the single image view; the
 * back icon simply finishes the screen.
 */
package com.ralrofen.message.activity

import android.widget.ImageView
import com.ralrofen.common.extend.load
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.message.R

/** Shows a burn-after-reading chat picture ("bolt_image") once; leaving closes it for good. */
class BurnAfterReadingImageActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_burn_after_reading_image

    override fun initView() {
        getToolbar().left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        // A missing extra is passed on as an empty path rather than null.
        findViewById<ImageView>(R.id.ivBurnImage).load(intent.getStringExtra("bolt_image") ?: "")
    }
}
