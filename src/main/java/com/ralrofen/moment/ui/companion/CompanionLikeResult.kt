/*
 * On a successful like request, records the sent type as the entity's liked flag, without reading
 * the response body.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.CompanionEntity

internal class CompanionLikeResult(
    private val item: CompanionEntity,
    private val type: Int
) : (BooleanEntity) -> Unit {
    override fun invoke(it: BooleanEntity) {
        item.liked = type
    }
}
