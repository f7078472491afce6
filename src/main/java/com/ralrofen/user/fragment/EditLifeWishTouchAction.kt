/*
 * Click handler that navigates to the /tabAppCenter/editLifeWish route and ignores the clicked
 * view.
 */
package com.ralrofen.user.fragment

import android.view.View
import com.ralrofen.common.router.go

internal val editLifeWishTouchAction: (View) -> Unit = {
    go("/tabAppCenter/editLifeWish")
}
