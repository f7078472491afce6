package com.ralrofen.common.data.entity

/** Ids of the users the signed-in user blocked. */
data class BlockUidEntity(var uidList: List<String> = emptyList())
