/*
 * Adds the edit activity's video path and an edit-origin tag to an ARouter postcard.
 */
package activity

import com.alibaba.android.arouter.facade.Postcard

internal class ExportSuccessNavigation(private val activity: EditVideoActivity) : (Postcard) -> Unit {
    override fun invoke(postcard: Postcard) {
        // Read at invoke time, so the path sent is the current one.
        postcard.withString("KEY_VIDEO_PATH", activity.videoPath)
        postcard.withString("OPEN_FROM", "OPEN_FROM_EDIT")
    }
}
