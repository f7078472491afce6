package com.ralrofen.module_center.morestory

/**
 * A stateless no-op; being an object, one instance serves every use.
 */
internal object EmptyAction : () -> Unit {
    override fun invoke() {
    }
}
