/*
 * Hosts a single moments-list fragment for one hashtag under a back button and a title. The
 * fragment gets the screen's intent extras, so it reads the same keys.
 */
package com.ralrofen.moment.ui.moments

import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.moment.R
import com.ralrofen.moment.ui.merge.AllFragment

/** The moments of one hashtag: "moment/hashTagMoments/id" (Long), titled with "moment/hashTagMoments/title". */
@Route(path = "/moment/hashTagMoments")
class HashTagMomentsActivity : BaseActivity() {

    override fun getLayoutId() = R.layout.activity_user_moment

    override fun initView() {
        getToolbar().left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        getToolbar().center(intent.getStringExtra("moment/hashTagMoments/title").orEmpty(), com.ralrofen.common.R.color.text_theme)
        // After recreation the fragment manager restores the fragment itself. The null check keeps
        // a second copy from being added.
        if (supportFragmentManager.findFragmentById(R.id.container) == null) supportFragmentManager.beginTransaction()
            .add(R.id.container, AllFragment().apply { arguments = intent.extras })
            .commit()
    }
}
