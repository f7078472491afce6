/*
 * Passes the optional follow-up function, including null, unchanged to the fragment's unblock
 * request.
 */
package com.ralrofen.profile.fragment

/**
 * 解除屏蔽请求回调
 */
class UnblockRequestHandler(private val fragment: ProfileFragment) : ((() -> Unit)?) -> Unit {
    override fun invoke(requestFun: (() -> Unit)?) {
        fragment.unblock(requestFun)
    }
}
