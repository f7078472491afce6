package com.ralrofen.module_center.showoff

/** A show-off post was sent: the list refreshes. */
class PostShowOffEvent
