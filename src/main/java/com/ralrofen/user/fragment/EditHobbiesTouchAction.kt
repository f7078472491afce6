/*
 * Click handler that navigates to the /user/edit_hobbies route and ignores the clicked view.
 */
package com.ralrofen.user.fragment

import android.view.View
import com.ralrofen.common.router.go

internal val editHobbiesTouchAction: (View) -> Unit = {
    go("/user/edit_hobbies")
}
