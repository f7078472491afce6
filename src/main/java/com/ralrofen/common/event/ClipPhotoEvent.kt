package com.ralrofen.common.event

import com.ralrofen.common.widget.clip.ImageClipData

/** A photo was cropped; imageClipData.imagePath is the saved crop. */
data class ClipPhotoEvent(val imageClipData: ImageClipData)
