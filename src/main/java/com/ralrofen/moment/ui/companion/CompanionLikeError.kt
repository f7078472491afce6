/*
 * Undoes the count change made for a failed like request: type 0 adds one back and type 1 takes
 * one off. The liked flag is left as it was set.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.data.entity.CompanionEntity
import com.ralrofen.common.net.exception.ApiException

internal class CompanionLikeError(
    private val type: Int,
    private val item: CompanionEntity
) : (ApiException) -> Unit {
    override fun invoke(it: ApiException) {
        when (type) {
            0 -> {
                item.likedCnt += 1
            }
            1 -> {
                item.likedCnt -= 1
            }
        }
    }
}
