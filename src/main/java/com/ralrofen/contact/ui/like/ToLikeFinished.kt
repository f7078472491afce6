package com.ralrofen.contact.ui.like

/**
 * End of the like request. The loading it showed is closed by withLoading, so nothing is left to do.
 */
object ToLikeFinished : () -> Unit {

    override fun invoke() = Unit
}
