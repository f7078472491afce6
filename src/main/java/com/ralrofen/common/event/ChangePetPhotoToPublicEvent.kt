package com.ralrofen.common.event

/** A photo moved between albums; the album pages reload from the cached user. */
class ChangePetPhotoToPublicEvent
