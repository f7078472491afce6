/*
 * Action with no arguments that navigates to the /user/profileComment route through go.
 */
package com.ralrofen.main.activity

import com.ralrofen.common.router.go

internal object ProfileCommentRouteAction :()->Unit{
        override fun invoke() {
            go("/user/profileComment")
        }
}
