package com.ralrofen.common.event

/** My first-date idea was saved. */
class UpdateFirstDateIdeaEvent
