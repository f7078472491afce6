/*
 * Maps a PhotoEntity to its attachId, which is used as the text when photo ids are joined.
 */
package com.ralrofen.moment.ui.companion

import com.ralrofen.common.data.entity.PhotoEntity

object PhotoIdLabel : (PhotoEntity) -> CharSequence {
    override fun invoke(photo: PhotoEntity): CharSequence {
        return photo.attachId
    }
}
