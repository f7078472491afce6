/*
 * Caches the team channel switch state from the server in a plain property. The property starts as
 * a default entity, so readers never get null before the first answer arrives.
 */
package com.ralrofen.common.manager

import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.data.entity.TeamChannelSwitchEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

/** Whether the user is subscribed to the team channel (ret == 1). */
class TeamChannelManager private constructor() {

    companion object {
        val instance: TeamChannelManager by lazy { TeamChannelManager() }

        @JvmName("instanceOf")
        fun getInstance(): TeamChannelManager = instance
    }

    /**
     * Each successful answer replaces the whole entity. After a failure the previous value stays
     * in place.
     */
    var teamChannelSwitchEntity = TeamChannelSwitchEntity()

    fun requestTeamChannelInfo(owner: LifecycleOwner? = null) {
        ApiService.api.getTeamChannelInfo().compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<TeamChannelSwitchEntity>(owner, success = { teamChannelSwitchEntity = it }))
    }
}
