/*
 * Sends an edited caption for one photo to the server and routes the response to the saved,
 * failure and done handlers.
 */
package com.ralrofen.user.dialog

import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber

internal class EditCaptionSubmit(
    private val photoEntity: PhotoEntity,
    private val dialog: GalleryPhotoDialog
) : (String) -> Unit {
    override fun invoke(content: String) {
        // 没有更改内容时点击确定
        if (content.trimEnd() == photoEntity.about.trimEnd()) {
            return
        }

        val map = mapOf(
            "about" to content,
            "attachId" to photoEntity.attachId,
        )

        dialog.showLoading()
        ApiService.api.updatePhotoInfo(map)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    next = EditCaptionSaved(dialog, photoEntity, content),
                    exp = EditCaptionFailure,
                    done = EditCaptionDone(dialog)
                )
            )
    }
}
