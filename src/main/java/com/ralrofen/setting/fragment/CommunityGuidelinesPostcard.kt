/*
 * Router parameter callback that sets a web page address, built from a string resource plus an
 * android platform query, and an empty title.
 */
package com.ralrofen.setting.fragment

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.R
import com.ralrofen.libs.extend.string

object CommunityGuidelinesPostcard: (Postcard) -> Unit {
    override fun invoke(p: Postcard) {
        p.withString("web_url", "https://www.site.example/" + string(R.string.communityGuideline_url) + "?platform=android")
        p.withString("web_title", "")
    }
}
