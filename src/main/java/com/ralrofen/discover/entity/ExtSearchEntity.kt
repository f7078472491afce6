package com.ralrofen.discover.entity

import com.ralrofen.common.data.entity.ListUserEntity

/** Answer of the extended search: the users matching the filter, and users of a widened search. */
data class ExtSearchEntity(
    var list: MutableList<ListUserEntity> = mutableListOf(),
    var extends: MutableList<ListUserEntity> = mutableListOf(),
)
