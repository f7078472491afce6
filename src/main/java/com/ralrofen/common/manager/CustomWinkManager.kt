/*
 * Fetches the custom wink list from the server and separately reads a per-user cached copy from
 * shared preferences. The request passes its result only to the caller's callbacks and never
 * writes the cache, so the two paths do not depend on each other.
 */
package com.ralrofen.common.manager

import android.text.TextUtils
import androidx.lifecycle.LifecycleOwner
import com.google.gson.reflect.TypeToken
import com.ralrofen.common.data.entity.CustomWinkEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.utils.json.JsonUtil

class CustomWinkManager {

    companion object {
        val instance by lazy { CustomWinkManager() }

        @JvmName("instanceOf")
        fun getInstance(): CustomWinkManager = instance
    }

    /**
     * 请求自定义wink
     */
    fun requestCustomWinkList(
        owner: LifecycleOwner? = null,
        requestSuccess: ((MutableList<CustomWinkEntity>) -> Unit)? = null,
        requestFailed: (() -> Unit)? = null
    ) {
        // Success and failure go only to the optional callbacks; when a callback is null, that
        // outcome is dropped.
        ApiService.api.getCustomWinkList()
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(
                owner = owner,
                data = { requestSuccess?.invoke(it) },
                fail = { requestFailed?.invoke() }
            ))
    }

    /**
     * 获取自定义wink
     */
    fun getCustomWinkList(): MutableList<CustomWinkEntity> {
        // The key ends with the current user's id; with no user signed in, Kotlin interpolates the
        // text null, so a separate key is read.
        val winkListStr = SharedPreferenceUtil["KEY_CUSTOM_WINK_LIST_CACHE${UserManager.instance.user?.userId}", ""]
        return if (!TextUtils.isEmpty(winkListStr)) {
            // A null parse result falls back to an empty list, so callers get a non-null mutable
            // list.
            JsonUtil.fromJson(winkListStr, object : TypeToken<MutableList<CustomWinkEntity>>() {}.type) ?: mutableListOf()
        } else {
            mutableListOf()
        }
    }
}
