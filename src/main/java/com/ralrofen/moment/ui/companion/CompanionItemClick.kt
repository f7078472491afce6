package com.ralrofen.moment.ui.companion

import com.ralrofen.common.data.entity.CompanionEntity

internal object CompanionItemClick : (CompanionEntity) -> Unit {
    /**
     * Shared single instance; a tap on an item does nothing.
     */
    override fun invoke(it: CompanionEntity) {}
}
