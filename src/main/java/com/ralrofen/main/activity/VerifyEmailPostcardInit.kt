/*
 * Sets is_from_register to false on a Postcard, so the target screen is told it was not opened
 * during registration.
 */
package com.ralrofen.main.activity

import com.alibaba.android.arouter.facade.Postcard

internal object VerifyEmailPostcardInit :(Postcard)->Unit{
        override fun invoke(postcard:Postcard) {
            postcard.withBoolean("is_from_register", false)
        }
}
