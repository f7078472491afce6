package com.ralrofen.main.activity

/**
 * Empty finish callback. Nothing needs cleaning up after the profile update.
 */
internal object UpdateProfileFinish : Function0<Unit> {
    override fun invoke() {

    }
}
