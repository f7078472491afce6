package com.ralrofen.common.event

/** The signed-in user's business career story was saved. */
class UpdateBusinessEvent
