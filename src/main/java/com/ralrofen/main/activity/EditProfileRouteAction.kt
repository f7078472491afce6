/*
 * Action with no arguments that navigates to the /user/editProfile route through go.
 */
package com.ralrofen.main.activity

import com.ralrofen.common.router.go

internal object EditProfileRouteAction :()->Unit{
        override fun invoke() {
            go("/user/editProfile")
        }
}
