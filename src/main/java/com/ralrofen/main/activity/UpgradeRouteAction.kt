/*
 * Action with no arguments that opens the upgrade route by delegating to goUpgrade.
 */
package com.ralrofen.main.activity

import com.ralrofen.common.router.goUpgrade

internal object UpgradeRouteAction :()->Unit{
        override fun invoke() {
            goUpgrade()
        }
}
