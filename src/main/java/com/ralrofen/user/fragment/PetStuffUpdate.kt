package com.ralrofen.user.fragment

import com.ralrofen.common.event.UpdateStuffProfileEvent
import com.ralrofen.libs.utils.EventBusHelper

/**
 * Posts a [UpdateStuffProfileEvent] only when the pet field changed.
 */
internal object PetStuffUpdate : (Int, String, Long) -> Unit {
    override fun invoke(index: Int, type: String, value: Long) {
        // Other field types are ignored. Only the pet key posts an event, carrying the raw value.
        if (type == "user[pet]") {
            EventBusHelper.post(UpdateStuffProfileEvent("user[pet]", value))
        }
    }
}
