package com.ralrofen.common.event

import com.ralrofen.libs.gallery.entity.AssetEntity

/** My volunteer work was saved: its photos and text. */
data class VolunteerWorkEvent(val photos: List<AssetEntity>, val content: String)
