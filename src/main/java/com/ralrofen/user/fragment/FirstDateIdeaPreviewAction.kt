/*
 * Preview handler for a date entry: if any video exists it plays that, and otherwise it previews
 * the photo attachments.
 */
package com.ralrofen.user.fragment

import com.ralrofen.common.data.entity.PerfectDateEntity
import com.ralrofen.common.router.goPlayVideo

internal fun firstDateIdeaPreviewAction(
    perfectDateEntity: PerfectDateEntity,
    fragment: EditProfileFragment
): (Int) -> Unit = {
    if (perfectDateEntity.videoAttachments.isNotEmpty()) {
        // Only the first video attachment is played, and the Int argument is ignored in this
        // branch.
        goPlayVideo(localUrl = perfectDateEntity.videoAttachments[0].url)
    } else {
        fragment.previewPhoto(it, perfectDateEntity.attachments)
    }
}
