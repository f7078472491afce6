/*
 * Lets the user pick a Spotify track for their profile or clear the saved one. On start it loads
 * the popular list; typed text goes into a state flow that, after a 500 ms pause, switches the
 * header to results and runs a search, while emptying the box returns to the popular list.
 * searchWording is the shared state that decides which request requestSpotifyMusic sends. Picking
 * a row or tapping the no-music views saves the choice on the server, updates the cached user,
 * posts a change event and closes the screen. Playback stops on each list load and on pause, and
 * the player is released on destroy.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.SpotifyMusicEntity
import com.ralrofen.common.event.SpotifyMusicChangeEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.MusicPlayerHelper
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.clicks
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.widget.ThemeImageView
import com.ralrofen.user.R
import com.ralrofen.user.adapter.SpotifyMusicAdapter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

@Route(path = "/user/spotifyMusic")
class SpotifyMusicActivity : BaseActivity() {

    private var spotifyMusicAdapter: SpotifyMusicAdapter? = null
    private val rvSpotifyMusic: RecyclerView by bind(R.id.rv_spotify_music)
    private val etSearchMusic: EditText by bind(R.id.et_search_music)
    private val ivClearSearch: ThemeImageView by bind(R.id.iv_clear_search)
    private val tvPopularMusic: TextView by bind(R.id.tv_popular_music)
    private val tvNoMusic: TextView by bind(R.id.tv_nomusic)
    private val ivNoMusic: ImageView by bind(R.id.iv_nomusic)

    /**
     * A StateFlow ignores a value equal to its current one, so emitting the same query twice in a
     * row does not trigger a second search.
     */
    private val searchStateFlow = MutableStateFlow("")
    /**
     * Empty means the popular list, non-empty means a keyword search; requestSpotifyMusic reads it
     * at call time.
     */
    private var searchWording = ""

    override fun getLayoutId() = R.layout.activity_spotify_music

    /**
     * initRvList runs before the first request so the async result has an adapter to fill.
     */
    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(string(R.string.label_choose_favorite_music))

        initClick()
        initRvList()
        initSearch()
        requestSpotifyMusic()
    }

    private fun initClick() {
        changeViewState(false)

        // Saving null sends status "0", which removes the track saved on the profile.
        arrayOf(ivNoMusic, tvNoMusic).clicks {
            saveMusic(null)
        }
        // searchWording is emptied before the text is cleared, so afterTextChanged sees
        // wasSearching as false and skips its reload, leaving this handler to send the only
        // popular-list request.
        ivClearSearch.click {
            searchWording = ""
            etSearchMusic.text.clear()
            changeViewState(false)
            requestSpotifyMusic()
        }
    }

    private fun initSearch() {

        etSearchMusic.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // The popular list is reloaded only when the text goes from non-empty to empty;
                // typing "ab", then deleting to "a" and then "", reloads once, on the last delete.
                val wasSearching = searchWording.isNotEmpty()
                searchWording = s.toString()
                searchStateFlow.tryEmit(searchWording)
                if (searchWording.isEmpty()) {
                    changeViewState(false)
                    if (wasSearching) {
                        requestSpotifyMusic()
                    }
                }
                ivClearSearch.visible(searchWording.isNotEmpty())
            }
        })

        lifecycleScope.launch {
            // With debounce, typing "r", "ro" and "rock" less than 500 ms apart yields only
            // "rock"; blank values never reach the search.
            searchStateFlow.debounce(500).filter { it.isNotBlank() }.collect {
                // Skips the search when the live box text is empty or only whitespace at the
                // moment the debounced value arrives.
                if (etSearchMusic.text.trim().isEmpty()) {
                    return@collect
                }

                if (searchWording != it) {
                    searchWording = it
                }
                changeViewState(true)
                requestSpotifyMusic()
            }
        }
    }

    /**
     * The false branch needs a non-null logged-in user; the no-music option is shown only when a
     * track id is saved, since only then is there something to clear.
     */
    private fun changeViewState(isSearch: Boolean) {
        if (isSearch) {
            ivNoMusic.gone()
            tvNoMusic.gone()
            tvPopularMusic.text = string(R.string.label_results)
        } else {
            val isEmpty = UserManager.getInstance().user!!.music.id.isEmpty()
            ivNoMusic.visible(isEmpty.not())
            tvNoMusic.visible(isEmpty.not())
            tvPopularMusic.text = string(R.string.label_popular_spotify)
        }
    }

    private fun initRvList() {
        // Tapping a row hands its entity to saveMusic.
        spotifyMusicAdapter = SpotifyMusicAdapter(this) {
            saveMusic(it)
        }
        rvSpotifyMusic.layoutManager = LinearLayoutManager(this)
        rvSpotifyMusic.adapter = spotifyMusicAdapter
    }

    private fun requestSpotifyMusic() {
        // An empty query calls getSpotifyMusic with 1 and no keyword; otherwise it passes 0 and
        // the current keyword.
        val query = if (searchWording.isEmpty()) {

            //热门音乐
            ApiService.getApi().getSpotifyMusic(1)
        } else {

            //搜索音乐
            ApiService.getApi().getSpotifyMusic(0, searchWording)
        }
        // On success any playing preview is stopped before the list is replaced; on failure the
        // error message is shown as a toast.
        query.compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {

                //停止播放
                MusicPlayerHelper.instance.stopAudio()

                //展示列表
                spotifyMusicAdapter?.setList(it)
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    private fun saveMusic(entity: SpotifyMusicEntity?) {
        // A chosen track is sent as music[...] form fields with status "1"; clearing sends only
        // status "0".
        val map = if (entity != null) {
            mapOf(
                "music[artists]" to entity.artists,
                "music[coverH]" to entity.image.height.toString(),
                "music[coverW]" to entity.image.width.toString(),
                "music[coverUrl]" to entity.image.url,
                "music[externalUrl]" to entity.externalUrl,
                "music[musicId]" to entity.id,
                "music[musicName]" to entity.name,
                "music[previewUrl]" to entity.url,
                "status" to "1",
            )
        } else {
            mapOf(
                "status" to "0"
            )
        }

        ApiService.getApi().saveSpotifyMusic(map).compose(RxUtil.ioMain()).compose(withLoading())
            .subscribe(HttpResultSubscriber(this, {

                // For null the no-music views are hidden and the cached user's music is cleared;
                // otherwise the entity is stored on the cached user. Both paths log an analytics
                // event, post the map's status string in SpotifyMusicChangeEvent and finish.
                if (entity == null) {
                    ivNoMusic.gone()
                    tvNoMusic.gone()

                    //信息埋点
                    AnalysisHelper.logEvent("cancel_save_music_in_profile")
                    //记录
                    UserManager.getInstance().user?.music?.clear()
                } else {

                    //信息埋点
                    AnalysisHelper.logEvent("save_music_in_profile")
                    //记录
                    UserManager.getInstance().user?.music = entity
                }

                //刷新音乐
                EventBusHelper.post(SpotifyMusicChangeEvent(map["status"] ?: ""))

                //关闭界面
                finish()
            }, {
                ToastUtils.textToast(it.message)
            }))
    }

    /**
     * The adapter's stop flag is set before the playing row is refreshed and reset afterwards, so
     * the rebind runs while the flag is true.
     */
    override fun onPause() {
        spotifyMusicAdapter?.let {

            //停止播放音乐
            MusicPlayerHelper.instance.stopAudio()
            it.setStopMusicFlag(true)

            //找到处于播放状态的item
            val index = it.data.indexOfFirst { item ->
                item.isPlaying
            }
            if (index != -1) {
                //自动修改UI
                it.data[index].isPlaying = false
                // The payload rebinds only the changed row, not the whole item.
                it.notifyItemChanged(index, "STOP_ADAPTER_MUSIC")

            }
            it.resetFlag()
        }
        super.onPause()
    }

    /**
     * Releases the shared player once the screen is destroyed.
     */
    override fun onDestroy() {
        //释放MusicPlayer
        MusicPlayerHelper.instance.release()
        super.onDestroy()
    }
}
