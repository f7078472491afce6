/*
 * On a failed vote request, undoes the count change: type 0 (unlike) adds one back, type 1 (like)
 * removes one, and voted stays as it is.
 */
package com.ralrofen.module_center.morestory

import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.net.exception.ApiException

class VoteErrorHandler(private val type: Int, private val item: MoreInfoStoryEntity) : (ApiException) -> Unit {
    override fun invoke(it: ApiException) {
        if (type == 0) {
            item.voteCnt += 1
        } else if (type == 1) {
            item.voteCnt -= 1
        }
    }
}
