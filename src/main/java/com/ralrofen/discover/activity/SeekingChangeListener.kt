package com.ralrofen.discover.activity

internal class SeekingChangeListener(
    val activity: SearchFilterActivity,
    // local showSeeking() of SearchFilterActivity.initSeeking
    private val showSeeking: () -> Unit,
) : (Long) -> Unit {
    /**
     * Stores the picked value on the filter entity before the display and status refreshes run.
     */
    override fun invoke(seeking: Long) {
        activity.searchFilterEntity.seeking = seeking
        showSeeking()
        activity.checkShowIncome()
        activity.updateResetStatus()
    }
}
