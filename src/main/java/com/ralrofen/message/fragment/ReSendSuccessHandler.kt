package com.ralrofen.message.fragment

/**
 * Success callback for resending; invoking it has no effect.
 */
internal object ReSendSuccessHandler : (Any) -> Unit {
    override fun invoke(it: Any) {
    }
}
