package activity

import android.graphics.Rect
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.Constants
import java.io.File
import java.util.UUID

/** Copies the video picked from the device ([uri]) into the record folder and opens it in [activity]. */
suspend fun pickedVideo(activity: EditVideoActivity, uri: Uri) {
    val path = withContext(Dispatchers.IO) {
        val file = File(Constants.recordPath, "${UUID.randomUUID()}.mp4")
        file.parentFile?.mkdirs()
        activity.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        file.takeIf { it.length() > 0 }?.absolutePath
    }
    if (path == null) {
        activity.finish()
        return
    }
    activity.videoPath = path
    activity.readVideo()
}

/** Opens [activity]'s video for reading its length and frames (once). */
fun retrieveMetadata(activity: EditVideoActivity) {
    activity.metadataRetriever = MediaMetadataRetriever().apply { setDataSource(activity.videoPath) }
}

/** [edge] px before the first frame and after the last, so the frames start and end at the sliders. */
fun timelineItemDecoration(edge: Int) = object : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == 0) outRect.left = edge
        if (position == (parent.adapter?.itemCount ?: 0) - 1) outRect.right = edge
    }
}

/** Keeps [activity]'s scrollLength (px the timeline is scrolled by) in step with the timeline. */
fun timelineScrollListener(activity: EditVideoActivity) = object : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        activity.scrollLength += dx
    }
}
