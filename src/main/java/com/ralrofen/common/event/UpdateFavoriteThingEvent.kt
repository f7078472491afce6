package com.ralrofen.common.event

/** My favourite things were saved. */
class UpdateFavoriteThingEvent
