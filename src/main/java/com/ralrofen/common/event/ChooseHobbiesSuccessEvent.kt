/*
 * Carries a selected key, hobby entries that may be null, and a changeSelectedKey flag.
 */
package com.ralrofen.common.event

import com.ralrofen.common.data.entity.CustomizedHobbyEntity

data class ChooseHobbiesSuccessEvent(
    var selectedKey: Long,
    var customizedHobbyList: List<CustomizedHobbyEntity?>,
    var changeSelectedKey: Boolean,
)
