package com.ralrofen.common

/**
 * A page (tab) that can scroll its content back to the top, e.g. when its tab is tapped again.
 */
interface PageScrollTopInterface {
    fun onScrollTop()
}
