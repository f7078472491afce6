/*
 * Click handler that routes to the detail page and leaves the extras on the navigation request to
 * DetailPostcardConfig.
 */
package com.ralrofen.module_center.morestory

import android.view.View

import com.ralrofen.common.data.entity.MoreInfoStoryEntity
import com.ralrofen.common.router.go

class DetailClick(
    private val item: MoreInfoStoryEntity, private val adapter: MoreInfoListAdapter
) : (View) -> Unit {
    override fun invoke(it: View) {
        go(
            path = "/tabAppCenter/more_info_detail",
            consumer = DetailPostcardConfig(item, adapter)
        )
    }
}
