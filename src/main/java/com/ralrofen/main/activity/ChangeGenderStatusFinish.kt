package com.ralrofen.main.activity

/**
 * Empty finish callback. The success and error handlers do all the work.
 */
internal object ChangeGenderStatusFinish : Function0<Unit> {
    override fun invoke() {

    }
}
