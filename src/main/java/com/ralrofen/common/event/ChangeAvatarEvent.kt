package com.ralrofen.common.event

/** Posted after the signed-in user's avatar changed. */
class ChangeAvatarEvent
