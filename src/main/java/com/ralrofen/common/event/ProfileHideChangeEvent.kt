package com.ralrofen.common.event

/** Posted after the profile privacy (hidden state) changed. */
class ProfileHideChangeEvent
