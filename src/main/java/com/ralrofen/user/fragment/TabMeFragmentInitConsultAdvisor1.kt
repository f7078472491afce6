package com.ralrofen.user.fragment

import android.view.View

internal object TabMeFragmentInitConsultAdvisor1 : (View) -> Unit {
    /**
     * Clicks are accepted and ignored; no navigation or logging happens.
     */
    override fun invoke(view: View) {

    }
}
