package com.ralrofen.common.event

/** Posted when the boost state should be requested again. */
class UpdateBoostEvent
