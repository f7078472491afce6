package com.ralrofen.common.event

import com.ralrofen.common.data.entity.ManagePhotoUserEntity

/** I let [item] see my private album. */
data class AcceptPhotoAccessEvent(val item: ManagePhotoUserEntity)
