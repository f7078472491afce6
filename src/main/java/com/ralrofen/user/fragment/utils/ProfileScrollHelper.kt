/*
 * Works like the score scroll helper, but each key can be gated by a feature switch read from a
 * boolean resource, and the offset is 100dp. Pairs are added with addView, start scrolls to every
 * pair whose boolean extra is true, and dispose empties the list so a later start does nothing.
 */
package com.ralrofen.user.fragment.utils

import android.content.Intent
import android.view.View
import android.widget.ScrollView
import com.ralrofen.common.R
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.user.fragment.editor.SpotifyMusicEditor
import com.ralrofen.user.fragment.editor.base.getEditor
import kotlin.Pair

class ProfileScrollHelper(
    private val intent: Intent,
    private val rootView: ScrollView
) {
    private val refList = mutableListOf<Pair<String,View>>()

    fun addView(pair: Pair<String, View>) {
        refList.add(pair)
    }

    fun start() {
        refList.forEach {
            if (intent.getBooleanExtra(it.first, false)) {
                switchScroll(it.first,it.second)
                return@forEach
            }
        }
    }

    /**
     * Keys with a matching resource switch scroll only when that switch is true. Any other key
     * scrolls unconditionally.
     */
    private fun switchScroll(key : String , view: View) {
        when(key) {
            "chosse_help_center" ->{
                if (R.bool.has_help_center.boolean()){
                    scrollTo(view)
                }
            }
            "choose_income" ->{
                if (R.bool.app_need_verify_income.boolean()){
                    scrollTo(view)
                }
            }
            "key_choose_music" ->{
                // With Spotify music on, the target is the SpotifyMusicEditor's viewStubRootView
                // rather than the passed view, and nothing scrolls when getEditor returns null.
                if (R.bool.has_spotify_music.boolean()){
                    val editor = getEditor(SpotifyMusicEditor::class.java)
                    editor?.let {
                        scrollTo(it.viewStubRootView)
                    }
                }else{
                    scrollTo(view)
                }
            }
            "choose_shape" ->{
                if (R.bool.has_body_shape_info.boolean()){
                    scrollTo(view)
                }
            }
            "choose_business" ->{
                if (R.bool.has_business_info.boolean()){
                    scrollTo(view)
                }
            }
            else -> scrollTo(view)
        }

    }

    /**
     * The 400 ms delay lets layout settle before the window y is read. The scroll target is that y
     * minus 100dp and the toolbar height.
     */
    private fun scrollTo(view: View) {
        view.postDelayed({
            val targetY = IntArray(2).apply {
                view.getLocationInWindow(this)
            }[1]
            val toolbar = dp2Px(100) + ScreenUtil.getToolbarHeight(rootView.context)
            rootView.smoothScrollTo(0, targetY - toolbar)
        }, 400L)
    }

    fun dispose() {
        refList.clear()
    }
}
