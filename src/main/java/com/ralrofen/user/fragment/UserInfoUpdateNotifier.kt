package com.ralrofen.user.fragment

import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.libs.utils.EventBusHelper

/**
 * Notifies listeners of a basic-info update via [UpdateBasicInfoSuccessEvent].
 */
internal object UserInfoUpdateNotifier : () -> Unit {
    override fun invoke() {
        // Posts a new, data-free event on every call.
        EventBusHelper.post(UpdateBasicInfoSuccessEvent())
    }
}
