/*
 * Holds Tenor GIF categories in a shared holder that can be filled from three places: a
 * SharedPreferences JSON cache, a JSON file bundled in assets, and the chat API.
 * getTenorCategories fills the entity right away from the cache, or from the asset when the cache
 * is empty or cannot be parsed. It then requests fresh categories; on success it replaces the
 * entity and rewrites the cache, and on failure it reloads from the asset.
 */
package com.ralrofen.message

import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.entity.TenorCategoriesEntity
import com.ralrofen.message.entity.TenorEntity
import com.ralrofen.message.net.ChatApiService

class TenorGifManager private constructor() {
    companion object {
        /**
         * lazy is synchronized by default, so only one instance is built even if first access
         * happens on several threads.
         */
        val instance: TenorGifManager by lazy { TenorGifManager() }

        @JvmName("instanceOf")
        fun getInstance(): TenorGifManager = instance

        private const val TYPE_JSON = "tenor_categories.json"
    }

    //表情列表
    var tenorCategoriesEntity: TenorCategoriesEntity? = null

    //获取Tensor表情
    fun getTensorGif(onSuccess: (TenorEntity) -> Unit = {}) {
    }

    fun getTenorCategories() {
        // Runs synchronously, so tenorCategoriesEntity is set before the network result arrives.
        readFromCache()
        ChatApiService.chat_api.getTenorCategories().compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(onSuccess = {
                    tenorCategoriesEntity = it
                    SharedPreferenceUtil.put("TENOR_CATEGORIES_(user_id)", JsonUtil.toJson(it))
                }, onError = {
                    //从assets去读取
                    getAssetsTenorCategories()
                }))
    }

    private fun readFromCache() {
        val s = SharedPreferenceUtil.get("TENOR_CATEGORIES_(user_id)", "")
        if (s.isEmpty()) {
            getAssetsTenorCategories()
        } else {
            try {
                tenorCategoriesEntity = JsonUtil.fromJson(s, TenorCategoriesEntity::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                // A corrupt cache falls back to the bundled asset.
                getAssetsTenorCategories()
            }
        }
    }

    private fun getAssetsTenorCategories() {
        // use closes the reader even when reading throws; errors from opening the asset are not
        // caught here and reach the caller.
        val s = BaseApplication.gContext.assets.open(TYPE_JSON).bufferedReader().use {
            it.readText()
        }
        tenorCategoriesEntity = JsonUtil.fromJson(s, TenorCategoriesEntity::class.java)
    }
}
