/*
 * Router parameter callback that stores the given password in the Postcard under
 * disable_account_password.
 */
package com.ralrofen.setting.fragment

import com.alibaba.android.arouter.facade.Postcard

class DisableAccountPasswordPostcard(
    private val password: String
): (Postcard) -> Unit {
    override fun invoke(p: Postcard) {
        p.withString("disable_account_password", password)
    }
}
