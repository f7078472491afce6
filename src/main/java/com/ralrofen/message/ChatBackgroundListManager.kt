/*
 * Holds the chat background themes fetched from the server in one shared instance and downloads
 * each theme image to local storage ahead of use. requestChatBackground replaces the list on
 * success and starts a download for every entry. customTheme and originTheme filter that same list
 * by type on every read, and addFirst prepends entries to it. Downloaded files are moved to a path
 * built from a stored prefix plus the entry's attachId. createLottieList builds three fixed Lottie
 * entries that do not depend on the fetched list.
 */
package com.ralrofen.message

import android.content.Context
import android.graphics.drawable.Drawable
import com.blankj.utilcode.util.FileUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.ralrofen.common.data.entity.ChatBackgroundListEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.utils.Flog
import com.ralrofen.message.msgenum.MessageChatThemeType
import java.io.File

/**
 * 聊天背景数据
 */
class ChatBackgroundListManager {

    // 这些都是从接口获取
    var chatBackgroundListEntity: MutableList<ChatBackgroundListEntity> = mutableListOf()

    /**
     * Lazy singleton created on first access; getInstance is exposed to Java callers under the
     * name instanceOf.
     */
    companion object {
        val instance by lazy { ChatBackgroundListManager() }

        @JvmName("instanceOf")
        fun getInstance(): ChatBackgroundListManager = instance
    }


    /**
     * Fetches on the IO scheduler and handles results on the main thread. A successful result
     * replaces chatBackgroundListEntity wholesale, so entries added earlier through addFirst are
     * dropped. onFinish is called only from the finish callback, and only when the list then holds
     * no custom theme.
     */
    fun requestChatBackground(context: Context, onFinish: () -> Unit = {}) {
        ApiService.api.getChatListBackgroundList()
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    success = {
                        chatBackgroundListEntity = it.toMutableList()

                        // 然后预加载下
                        chatBackgroundListEntity.forEach {
                            preLoadChatThemeBackground(it, context)
                        }
                    },
                    error = {

                    },
                    finish = {
                        // 数据设置好

                        val customThemes: List<ChatBackgroundListEntity> =
                            customTheme.toMutableList()

                        if (customThemes.isEmpty()) {
                            // 没有自定义的
                            onFinish()
                            // This return leaves only the finish lambda; when custom themes exist,
                            // nothing further runs and onFinish is not called.
                            return@HttpResultSubscriber
                        }

                    }
                )
            )
    }


    // 自定义的主题
    val customTheme: List<ChatBackgroundListEntity>
        get() = chatBackgroundListEntity.filter {
            // Filters on every read, so each access returns a new list reflecting
            // chatBackgroundListEntity at that moment.
            it.type == MessageChatThemeType.CUSTOM.value
        }

    // 系统自带的
    val originTheme: List<ChatBackgroundListEntity>
        get() = chatBackgroundListEntity.filter {
            it.type == MessageChatThemeType.SYSTEM.value
        }

    fun addFirst(element: ChatBackgroundListEntity) {
        // An empty list is replaced by a new one holding just element. Otherwise element is
        // inserted at index 0 unless an equal entry is already present, in which case the list
        // stays unchanged. The result is then assigned back to chatBackgroundListEntity.
        chatBackgroundListEntity = let {
            chatBackgroundListEntity.run {
                if (isNullOrEmpty()) {
                    return@run mutableListOf(element)
                } else if (!contains(element)) {
                    add(0, element)
                }
                return@run this
            }
        }
    }




    /**
     * Skips entries whose file already exists locally; otherwise Glide downloads the image as a
     * file and moves it to the local path. With the stored prefix "/data/themes/" and attachId
     * "42", the path is "/data/themes/42.jpg".
     */
    private fun preLoadChatThemeBackground(
        chatBackgroundListEntity: ChatBackgroundListEntity,
        context: Context
    ) {
        // 本地缓存文件路径
        val localPath = SharedPreferenceUtil.get(
            "key_chat_theme_local_prefix",
            ""
        ) + chatBackgroundListEntity.attachId+".jpg"

        Flog.e("Exist ChatThemeBackground:",localPath);

        // 如果已经存在了，就直接返回
        if (FileUtils.isFileExists(localPath)) {

            return
        }

        Glide.with(context)
            .asFile()
            .load(chatBackgroundListEntity.url)
            .into(object : CustomTarget<File>() {
                override fun onResourceReady(
                    resource: File,
                    transition: Transition<in File>?
                ) {
                    rename(resource, File(localPath)).apply {
                        if (!this) {
                            // A failed move clears the stored prefix, so later paths are built
                            // without it and no longer match files saved under the old prefix.
                            SharedPreferenceUtil.setNull("key_chat_theme_local_prefix")
                        }
                    }
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    // Optional handling when loading is cleared
                }
            })
    }

    // 文件重命名的，
    private fun rename(input: File, output: File): Boolean {
        // Returns false without touching anything when the source file or its parent directory is
        // missing; otherwise returns the outcome of File.renameTo.
        return if (input.parentFile?.exists() == true && input.exists()) {
            input.renameTo(output)
        } else false

    }

    // 创建 Lottie 数据列表
    fun createLottieList(): List<ChatBackgroundListEntity> {
        // Builds three Lottie theme entries on each call, each with its own JSON animation path.
        // Each attachId is the LOTTIE type value with 1, 2 or 3 added, turned into a string, so
        // the three entries get different IDs.
        val lottieList = mutableListOf<ChatBackgroundListEntity>()

        // 第一项
        val firstEntity = ChatBackgroundListEntity().apply {
            attachId = (MessageChatThemeType.LOTTIE.value+1).toString()
            type = MessageChatThemeType.LOTTIE.value

            lottieJsonPath ="emoji/bubble.json"
        }

        // 第二项
        val secondEntity = ChatBackgroundListEntity().apply {
            attachId = (MessageChatThemeType.LOTTIE.value+2).toString()
            type = MessageChatThemeType.LOTTIE.value

            lottieJsonPath ="emoji/night.json"
        }

        val thirdEntity = ChatBackgroundListEntity().apply {
            attachId = (MessageChatThemeType.LOTTIE.value+3).toString()
            type = MessageChatThemeType.LOTTIE.value

            lottieJsonPath ="emoji/pgy.json"
        }

        lottieList.add(firstEntity)
        lottieList.add(secondEntity)
        lottieList.add(thirdEntity)

        return lottieList
    }
}
