/*
 * Click handler that routes to the bookmark screen, whichever view was clicked.
 */
package com.ralrofen.user.fragment

import android.view.View
import com.ralrofen.common.router.go

internal object BookMarkRouteAction : (View) -> Unit {
    override fun invoke(view: View) {
        go("/user/bookMark")
    }
}
