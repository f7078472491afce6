/*
 * Success handler that ignores the BooleanEntity reply and opens the disable-account route with
 * the password given at construction.
 */
package com.ralrofen.setting.fragment

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.router.go

class DisableAccountClick(
    private val password: String
): (BooleanEntity) -> Unit {
    override fun invoke(inputPassword: BooleanEntity) {
        go("/setting/disable_account", param = DisableAccountPasswordPostcard(password))
    }
}
