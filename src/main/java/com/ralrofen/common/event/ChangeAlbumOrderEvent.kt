package com.ralrofen.common.event

/** The order of my public photos changed. */
class ChangeAlbumOrderEvent
