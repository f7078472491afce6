package com.ralrofen.setting.fragment

import android.view.View
import com.ralrofen.common.router.go

/**
 * Opens the web page route with its extras filled in by CommunityGuidelinesPostcard.
 */
object CommunityGuidelinesClick: (View) -> Unit {
    override fun invoke(v: View) {
        go("/setting/web_page", param = CommunityGuidelinesPostcard)
    }
}
