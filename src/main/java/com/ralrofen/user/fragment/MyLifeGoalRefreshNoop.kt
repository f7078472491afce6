package com.ralrofen.user.fragment

/**
 * No-op callback used when refreshing my life goal.
 */
internal object MyLifeGoalRefreshNoop : () -> Unit {
    /**
     * Does nothing. It fills a slot that requires a callback.
     */
    override fun invoke() {
        // no-op
    }
}
