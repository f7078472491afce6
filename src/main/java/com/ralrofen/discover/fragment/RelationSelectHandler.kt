/*
 * Stores a gold member's marital choice and calls the relation display and reset updates; other
 * members go to goUpgrade with the filter banner type.
 */
package com.ralrofen.discover.fragment

import com.ralrofen.common.router.goUpgrade

internal class RelationSelectHandler(
    private val fragment: PremiumSearchFragment
) : (Long) -> Unit {
    override fun invoke(value: Long) {
        if (fragment.isGold) {
            // toInt keeps only the low 32 bits of the Long.
            fragment.searchFilterEntity.marital = value.toInt()
            fragment.showRelation()
            fragment.updateResetStatus()
        } else {
            goUpgrade(
                openFrom = "Discover_Filters_Relationship_Status_New",
                bannerType = "PAYMENT_BANNER_INDEX_FILTER"
            )
        }
    }
}
