/*
 * Action with no arguments that navigates to the /user/verifications route through go.
 */
package com.ralrofen.main.activity

import com.ralrofen.common.router.go

internal object VerificationsRouteAction :()->Unit{
        override fun invoke() {
            go("/user/verifications")
        }
}
