/*
 * After a timeline deletion, posts a MomentStateEvent with code 1003 for that entry and then
 * finishes the activity, whatever the result flag.
 */
package com.ralrofen.module_center.joke

import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.TimeLineEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.moment.event.MomentStateEvent

class DeleteTimeLineSuccess(private val timeLine: TimeLineEntity,
                            private val activity: FriendlyJokesDetailsActivity) : (BooleanEntity) -> Unit {
    override fun invoke(it: BooleanEntity) {
        EventBusHelper.post(MomentStateEvent(timeLine, 1003))
        activity.finish()
    }
}
