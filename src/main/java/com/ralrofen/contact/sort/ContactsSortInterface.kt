package com.ralrofen.contact.sort

/**
 * A contacts page whose list the contact tab's sort menu can re-order.
 */
interface ContactsSortInterface {
    /** True while the page's list request is running; the sort menu ignores taps then. */
    fun isLoading(): Boolean

    /** Re-requests the list ordered by [sort] (the chosen sort entry's value). */
    fun updateSort(sort: String)
}
