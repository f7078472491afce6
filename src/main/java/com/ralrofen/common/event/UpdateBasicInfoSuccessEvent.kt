package com.ralrofen.common.event

import com.ralrofen.common.data.entity.LocationEntity

/** Posted after the basic profile info was updated; locationEntity is set when the location changed. */
data class UpdateBasicInfoSuccessEvent(var locationEntity: LocationEntity? = null)
