package com.ralrofen.main.activity

import com.ralrofen.common.net.exception.ApiException

internal object IdentifyKeyFailureHandler :(ApiException)->Unit{
        /**
         * Failures are ignored: no toast, and the saved key stays unchanged.
         */
        override fun invoke(it: ApiException) {
        }
}
