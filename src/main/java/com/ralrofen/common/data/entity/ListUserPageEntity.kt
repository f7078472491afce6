package com.ralrofen.common.data.entity

/** One page of members, as lists that answer with {"list": [...]} send it. */
data class ListUserPageEntity(var list: List<ListUserEntity> = emptyList())
