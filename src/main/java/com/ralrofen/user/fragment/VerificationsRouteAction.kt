/*
 * Passed as the arrival callback when opening the verifications route; invoking it has no effect.
 */
package com.ralrofen.user.fragment

internal object VerificationsRouteAction: () -> Unit {
    override fun invoke() {
    }
}
