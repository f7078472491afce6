/*
 * Opens one MediaMetadataRetriever on the video in initView, sizes the slider to the video's
 * length in milliseconds, and redraws the cover from a frame at the slider's position each time it
 * moves. The last decoded bitmap is kept in frame, so Done posts whatever is on screen. onDestroy
 * releases the retriever.
 */
package com.ralrofen.user.activity

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.widget.ImageView
import android.widget.SeekBar
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.event.ChangeCoverEvent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.R

/**
 * Picks the cover of the video at EXTRA_VIDEO_PATH (or videoPath): the slider walks through the
 * video, Done posts the frame shown as a [ChangeCoverEvent].
 */
@Route(path = "/videoCover/select")
class VideoCoverSelectActivity : BaseActivity() {
    private val ivCover: ImageView by bind(R.id.iv_video_cover)
    private val sbPosition: SeekBar by bind(R.id.sb_video_cover)
    /**
     * One retriever serves both the duration lookup and every frame request, so it must stay open
     * until onDestroy.
     */
    private val retriever = MediaMetadataRetriever()
    /**
     * Stays null until a frame decodes; while it is null, Done posts nothing and only closes.
     */
    private var frame: Bitmap? = null

    override fun getLayoutId(): Int = R.layout.activity_video_cover_select

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click { finish() }
        toolbar.center(getString(R.string.label_select_cover))
        val path = intent.getStringExtra("EXTRA_VIDEO_PATH") ?: intent.getStringExtra("videoPath")
        // A null path, an unreadable file or a missing duration all give 0, which leaves the
        // slider unable to move.
        val durationMs = runCatching {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
        }.getOrNull() ?: 0L
        // Each slider step is one millisecond: a 5000 ms video gives max 5000.
        sbPosition.max = durationMs.toInt().coerceAtLeast(0)
        sbPosition.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = showFrame(progress.toLong())
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        showFrame(0)
        findViewById<android.view.View>(R.id.tv_video_cover_done).click {
            frame?.let { EventBusHelper.post(ChangeCoverEvent(it)) }
            finish()
        }
    }

    private fun showFrame(ms: Long) {
        // getFrameAtTime takes microseconds, hence the factor: slider 2500 asks for 2,500,000 µs.
        // A failed decode keeps the previous frame instead of blanking the view.
        frame = runCatching { retriever.getFrameAtTime(ms * 1000) }.getOrNull() ?: frame
        ivCover.setImageBitmap(frame)
    }

    override fun onDestroy() {
        super.onDestroy()
        runCatching { retriever.release() }
    }
}
