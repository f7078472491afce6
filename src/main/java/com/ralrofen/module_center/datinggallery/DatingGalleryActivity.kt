/*
 * Hosts a DatingGalleryFragment in the container under a top bar with a back button and a title.
 * initView sets the window flags and pads the back button for insets. It wires back to back
 * navigation and a title tap to the fragment's goToTop, then attaches the fragment.
 */
package com.ralrofen.module_center.datinggallery

import com.alibaba.android.arouter.facade.annotation.Route
import android.widget.ImageView
import android.widget.TextView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.insets.WindowInsetsHelper
import com.ralrofen.libs.insets.fixInsetsByPadding
import com.ralrofen.module_center.R

@Route(path = "/tabAppCenter/dating_gallery")
class DatingGalleryActivity : BaseActivity() {
    /**
     * Reuses a fragment already sitting in the container, such as one the fragment manager
     * restored, and creates a new one only when none is found.
     */
    private val fragment: DatingGalleryFragment by lazy {
        supportFragmentManager.findFragmentById(R.id.container) as? DatingGalleryFragment
            ?: DatingGalleryFragment()
    }

    private val back: ImageView by bind(R.id.back)
    private val tvTopTitle: TextView by bind(R.id.tvTopTitle)

    override fun getLayoutId(): Int = R.layout.activity_dating_gallery

    override fun initView() {
        WindowInsetsHelper.initWindowFlag(this)
        back.fixInsetsByPadding(others = true)
        back.click {
            onBackPressed()
        }
        tvTopTitle.click {
            fragment.goToTop()
        }
        // Skipping the add when the fragment is already attached keeps a restored instance from
        // being added a second time.
        if (!fragment.isAdded) {
            supportFragmentManager.beginTransaction()
                .add(R.id.container, fragment)
                .commit()
        }
    }
}
