/*
 * Keeps one shared MediaPlayer and the current PlayState. play() swaps in a new player that
 * prepares in the background. Its callbacks act only while that player is still the current one.
 * Every state change goes through setState, which tells the listener and starts or stops a 200 ms
 * progress poll on the main thread.
 */
package com.ralrofen.common.util

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.ralrofen.libs.utils.Flog

/**
 * The one audio player of the app (song previews): one clip at a time; starting another stops the
 * one playing. Tells its listener the state changes and, while playing, the progress (0..100).
 */
class MusicPlayerHelper private constructor() {

    companion object {
        val instance: MusicPlayerHelper by lazy { MusicPlayerHelper() }

        /**
         * The property's JVM getter is already named getInstance, so this function takes another
         * JVM name to avoid the clash.
         */
        @JvmName("instanceOf")
        fun getInstance(): MusicPlayerHelper = instance
    }

    enum class PlayState { state_idel, state_prepare, state_play, state_pause, state_end }

    interface PlayListener {
        fun changeProgress(progress: Int) {}
        fun changeState(state: PlayState) {}
        fun onCompletion() {}
    }

    var currentPlayState = PlayState.state_idel
        private set
    private var player: MediaPlayer? = null
    private var listener: PlayListener? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posts itself again every 200 ms and stops once the player is gone or the state is no longer
     * state_play. For example, 7500 ms into a 30000 ms clip reports 7500 * 100 / 30000 = 25.
     */
    private val progressTick = object : Runnable {
        override fun run() {
            val p = player ?: return
            if (currentPlayState != PlayState.state_play) return
            // A player in a state that refuses these reads yields 0 instead of throwing; a
            // duration of 0 skips the report and avoids dividing by zero.
            val duration = runCatching { p.duration }.getOrDefault(0)
            if (duration > 0) listener?.changeProgress(runCatching { p.currentPosition }.getOrDefault(0) * 100 / duration)
            handler.postDelayed(this, 200)
        }
    }

    private fun setState(state: PlayState) {
        currentPlayState = state
        listener?.changeState(state)
        if (state == PlayState.state_play) handler.post(progressTick) else handler.removeCallbacks(progressTick)
    }

    /** Plays url from the start, stopping whatever played before. */
    fun play(url: String, listener: PlayListener?) {
        // Runs before the listener is replaced, so the previous listener is the one told
        // state_end.
        stopAudio()
        this.listener = listener
        // An empty url leaves no player, but the new listener is already kept.
        if (url.isEmpty()) return
        val p = MediaPlayer()
        player = p
        try {
            p.setAudioAttributes(AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            p.setDataSource(url)
            // Callbacks from a player that a later play() or stopAudio() has replaced are ignored.
            p.setOnPreparedListener { if (player === it) { it.start(); setState(PlayState.state_play) } }
            p.setOnCompletionListener {
                if (player === it) {
                    setState(PlayState.state_end)
                    this.listener?.onCompletion()
                }
            }
            p.setOnErrorListener { mp, what, extra ->
                Flog.e("MusicPlayerHelper", "error $what/$extra")
                if (player === mp) setState(PlayState.state_end)
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            setState(PlayState.state_prepare)
            p.prepareAsync()
        } catch (e: Exception) {
            Flog.e("MusicPlayerHelper", e.toString())
            setState(PlayState.state_end)
        }
    }

    fun pause() {
        val p = player ?: return
        if (currentPlayState == PlayState.state_play) {
            runCatching { p.pause() }
            setState(PlayState.state_pause)
        }
    }

    fun resume() {
        val p = player ?: return
        if (currentPlayState == PlayState.state_pause) {
            runCatching { p.start() }
            setState(PlayState.state_play)
        }
    }

    /** Stops the clip playing, if any (state_end), and lets its player go. */
    fun stopAudio() {
        val p = player ?: return
        // Cleared before stopping so this player's late callbacks fail the identity checks.
        player = null
        runCatching { p.stop() }
        p.release()
        setState(PlayState.state_end)
    }

    /** Stops and forgets the listener (state_idel). */
    fun release() {
        stopAudio()
        listener = null
        // Set directly rather than through setState, so no listener hears state_idel.
        currentPlayState = PlayState.state_idel
    }
}
