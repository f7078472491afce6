package com.ralrofen.module_center.inspirational

/** The photos picked for a story, with the add cell (the "more info" editors' gallery). */
typealias StdStoryAttachAdapter = com.ralrofen.user.adapter.MoreInfoGalleryAdapter
