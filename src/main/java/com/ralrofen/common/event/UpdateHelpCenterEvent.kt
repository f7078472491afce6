package com.ralrofen.common.event

/** My help-center entry was saved. */
class UpdateHelpCenterEvent
