package com.ralrofen.common.event

import android.graphics.Bitmap

/** A new cover frame was picked for the video being posted. */
data class ChangeCoverEvent(val bitmap: Bitmap)
