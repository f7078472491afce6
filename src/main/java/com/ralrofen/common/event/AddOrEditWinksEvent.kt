package com.ralrofen.common.event

/** The custom winks changed; a non-empty winksId is the one deleted. */
data class AddOrEditWinksEvent(val winksId: String = "")
