package com.ralrofen.module_center.joke

/**
 * Holds no state, so one shared instance serves every caller needing a no-op.
 */
object NoOpAction : () -> Unit {
    override fun invoke() {
        // Intentionally does nothing
    }
}
