package com.ralrofen.contact.ui.like

/**
 * Confirmed spending of a special-offer coin: unlocks the row at [position].
 */
class SpecialOfferConfirm(
    private val fragment: ContactLikeMeFragment,
    private val position: Int
) : () -> Unit {

    override fun invoke() {
        fragment.userCoin(position, isSpecialOffer = true)
    }
}
