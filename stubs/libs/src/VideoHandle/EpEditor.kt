// Stand-in for EpMedia's EpEditor: without native FFmpeg, exec writes the source video unchanged to the output path.
package VideoHandle

import android.os.Handler
import android.os.Looper
import java.io.File

object EpEditor {

    class OutputOption(val outPath: String) {
        /** Output size asked for (0 = the source's); the stand-in does not scale. */
        var outWidth = 0
        var outHeight = 0

        fun setWidth(width: Int) {
            outWidth = width
        }

        fun setHeight(height: Int) {
            outHeight = height
        }
    }

    /** Copies [video]'s file to [output]'s path on a worker thread; [listener] hears back on the main thread. */
    @JvmStatic
    fun exec(video: EpVideo, output: OutputOption, listener: OnEditorListener) {
        val main = Handler(Looper.getMainLooper())
        Thread {
            val ok = runCatching {
                val source = File(video.videoPath.orEmpty())
                val target = File(output.outPath)
                target.parentFile?.mkdirs()
                source.copyTo(target, overwrite = true)
            }.isSuccess
            main.post {
                if (ok) {
                    listener.onProgress(1f)
                    listener.onSuccess()
                } else {
                    listener.onFailure()
                }
            }
        }.start()
    }
}
