/*
 * Hosts a single RequestPublicPhotoFragment under a toolbar. The back icon closes the screen, and
 * tapping the title calls the fragment's goToTop.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.user.fragment.RequestPublicPhotoFragment

@Route(path = "/user/RequestPublicPhoto")
class RequestPublicPhotoActivity : BaseActivity() {
    /**
     * A single lazy instance, so the title click handler and the fragment transaction refer to the
     * same fragment object.
     */
    private val fragment by lazy { RequestPublicPhotoFragment() }
    override fun getLayoutId() = R.layout.activity_request_public_photo

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        // Tapping the title scrolls the list back to the top
        toolbar.center(string(R.string.label_public_photo_request))
            .click { fragment.goToTop() }

        supportFragmentManager.run {
            // replace swaps out any fragment already in lnlContent. commitAllowingStateLoss
            // permits the commit even after state is saved, but the change may then be lost on
            // restore.
            beginTransaction().replace(R.id.lnlContent, fragment).commitAllowingStateLoss()
        }
    }
}
