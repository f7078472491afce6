package com.ralrofen.common.event

/** A user was taken off the hidden-from-messages list: the Messages list reloads. */
class MessageUnHideEvent
