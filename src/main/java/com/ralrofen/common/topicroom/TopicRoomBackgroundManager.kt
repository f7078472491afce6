/*
 * Provides a process-wide singleton that supplies topic room cover choices: eight built-in
 * drawable covers, with the first preselected, plus a list field for other covers. It can also
 * cache a remote cover image as a local JPEG named by coverId, under a path prefix kept in shared
 * preferences, and it skips the download when that file already exists.
 */
package com.ralrofen.common.topicroom

import android.graphics.drawable.Drawable
import com.blankj.utilcode.util.FileUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.TopicCoverEntity
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.utils.Flog
import java.io.File

class TopicRoomBackgroundManager private constructor() {
    companion object {
        val instance: TopicRoomBackgroundManager by lazy { TopicRoomBackgroundManager() }
    }

    var topicRoomBackgroundList: List<TopicCoverEntity> = mutableListOf()

    /**
     * Built once; the first cover has isSelected = true, so every copy starts with cover 1 chosen.
     */
    private val coverLocalData by lazy {
        arrayOf(
            TopicCoverEntity("", coverResource = R.drawable.icon_topic_cover_1, isSelected = true),
            TopicCoverEntity("", coverResource = R.drawable.icon_topic_cover_2),
            TopicCoverEntity("", coverResource = R.drawable.icon_topic_cover_3),
            TopicCoverEntity("", coverResource = R.drawable.icon_topic_cover_4),
            TopicCoverEntity("", coverResource = R.drawable.icon_topic_cover_5),
            TopicCoverEntity("", coverResource = R.drawable.icon_topic_cover_6),
            TopicCoverEntity("", coverResource = R.drawable.icon_topic_cover_7),
            TopicCoverEntity("", coverResource = R.drawable.icon_topic_cover_8)
        )
    }

    /**
     * Each read returns a new list holding the same entity objects, so reordering one list stays
     * local, but changing an entity's fields shows up in every copy.
     */
    val localTopicRoomBackground: MutableList<TopicCoverEntity> get() = coverLocalData.toMutableList()

    private fun preLoadChatThemeBackground(theme: TopicCoverEntity) {
        val destPath =
            SharedPreferenceUtil.get("KEY_TOPIC_ROOM_BACKGROUND_LOCAL_PREFIX", "")
        // With prefix "/data/covers/" and coverId "12", the path is "/data/covers/12.jpg".
        val chatThemePath = destPath + theme.coverId + ".jpg"
        Flog.e("Exist topic room Background:", chatThemePath)
        if (FileUtils.isFileExists(chatThemePath)) {
            return
        }
        // Glide downloads into its own cache file, and the callback then copies that file to the
        // target path, overwriting whatever is already there.
        Glide.with(BaseApplication.gContext)
            .asFile()
            .load(theme.coverUrl)
            .into(object : CustomTarget<File>() {
                // Keeps the downloaded cover as a local background file
                override fun onResourceReady(resource: File, transition: Transition<in File>?) {
                    // The prefix is read again when the download finishes, so if the preference
                    // changes mid-download, the copy goes to the new location.
                    val prefix =
                        SharedPreferenceUtil.get("KEY_TOPIC_ROOM_BACKGROUND_LOCAL_PREFIX", "")
                    resource.copyTo(File(prefix + theme.coverId + ".jpg"), overwrite = true)
                }

                // Nothing here holds the file, so there is nothing to release when the load is
                // cleared.
                override fun onLoadCleared(placeholder: Drawable?) {
                }
            })
    }
}
