package adapter

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.router.CompAppCenter
import com.ralrofen.common.router.go
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.spark.R
import widget.swipeFlingView.SwipeFlingView

/*
 * Click handlers and decoration of the special cards of [SwipeCardAdapter].
 */

/** "Download" on the dating-gallery card: saves the photo at [url] to the device's pictures. */
internal fun downloadClickListener(galleryView: View, url: String) = View.OnClickListener {
    val context = galleryView.context.applicationContext
    AnalysisHelper.logEvent("Discover_Spark_Dating_Gallery_Download")
    Thread {
        val saved = try {
            val bitmap = Glide.with(context).asBitmap().load(url).submit().get()
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "dating_gallery_${System.currentTimeMillis()}.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            }
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            uri != null && context.contentResolver.openOutputStream(uri)?.use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it)
            } == true
        } catch (e: Exception) {
            Log.e("SwipeCardAdapter", "Saving dating gallery photo failed", e)
            false
        }
        if (saved) {
            Handler(Looper.getMainLooper()).post { ToastUtils.textToast(context.getString(R.string.spark2_photo_saved)) }
        }
    }.start()
}

/** "See more" on the dating-gallery card: opens the dating gallery. */
internal fun seeMoreClickListener() = View.OnClickListener {
    AnalysisHelper.logEvent("Discover_Spark_Dating_Gallery_See_More")
    go(CompAppCenter.DatingGallery.PATH)
}

/** "OK" on the likes-me card: puts the card away (a pass on a special card sends no request). */
internal fun okClickListener(holder: SwipeCardAdapter.ViewHolder) = View.OnClickListener {
    (holder.rootView.parent as? SwipeFlingView)?.selectLeft(true)
}

/** Even spacing around the blurred avatars of the likes-me card. */
internal fun likesMeDecoration() = object : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val space = 4.dp2Px()
        outRect.set(space, space, space, space)
    }
}
