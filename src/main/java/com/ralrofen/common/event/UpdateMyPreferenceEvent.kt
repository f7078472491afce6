package com.ralrofen.common.event

/** My match preferences were saved. */
class UpdateMyPreferenceEvent
