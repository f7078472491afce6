// Stand-in for EpMedia's EpVideo (native FFmpeg is not available here): the source file and the clip to cut.
package VideoHandle

class EpVideo(val videoPath: String?) {
    /** Clip start and length, in seconds. */
    var clipStart = 0f
        private set
    var clipDuration = 0f
        private set

    fun clip(start: Float, duration: Float): EpVideo = apply {
        clipStart = start
        clipDuration = duration
    }
}
