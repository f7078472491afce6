/*
 * Click handler that opens the /moment/addMoment2 route, passing its timeline entity as the
 * serializable "item" extra.
 */
package com.ralrofen.moment.ui.moments

import android.view.View
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.common.router.go

internal class AddMomentItemClick(private val item: TimeLineEntity) : (View) -> Unit {
    override fun invoke(view: View) {
        go("/moment/addMoment2") {
            withSerializable("item", item)
        }
    }
}
