/*
 * UserManager is a single shared holder for the signed-in session and per-account local state. The
 * token and user are read lazily from SharedPreferences as JSON and written back when set, while
 * assigning null to either wipes the session through clearCache, which also stops notifications,
 * sibling managers, messaging and video. requestProfileInfo refreshes the user from the server and
 * pushes autoRenew and verified into LiveData. A per-account cache of other users' info lives in
 * CacheManager, is capped at MAX_USER_INFO_SIZE ids and is guarded by the instance lock, with
 * writes running on IO coroutines.
 */
package com.ralrofen.common.manager

import android.view.Gravity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.SPUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.AccessToken
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.notification.NotificationUtil
import com.ralrofen.common.router.provider.AgoraVideoProvider
import com.ralrofen.common.router.provider.MessageProvider
import com.ralrofen.common.router.provider.VideoProvider
import com.ralrofen.common.router.go
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.cache.CacheManager
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.ScreenUtil
import com.ralrofen.libs.utils.json.JsonUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 用户信息管理类
 */
class UserManager private constructor() {

    companion object {
        /**
         * Kotlin's default lazy is synchronized, so the first access from any thread builds the
         * one instance.
         */
        val instance: UserManager by lazy { UserManager() }

        /**
         * The property above already gives Java a getInstance(), so this function needs another
         * JVM name to avoid a clash; the accessors below use JvmName for the same reason.
         */
        @JvmName("instanceOf")
        fun getInstance(): UserManager = instance

        private const val KEY_TOKEN = "KEY_CACHE_TOKEN"

        private const val KEY_USER = "KEY_CACHE_USER"

        /**
         * This prefix and the one below are completed with the signed-in user's id, so each
         * account keeps a separate cache.
         */
        private const val KEY_CACHE_USER_INFO = "key_cache_user_info_"

        private const val KEY_CACHE_USER_IDS = "key_cache_user_ids_"

        private const val MAX_USER_INFO_SIZE = 100

        private const val KEY_CACHE_LAST_SHOW_NOTIFICATION_DIALOG_TIME =
            "key_cache_last_show_notification_dialog_time"
    }

    /**
     * When the field is empty, the getter restores the token from stored JSON. A non-null token is
     * written only once a user is known, so a token assigned before the user is persisted later by
     * the user setter's saveToken call.
     */
    var accessToken: AccessToken? = null
        get() {
            if (field == null) {
                val cacheToken = SharedPreferenceUtil.get(KEY_TOKEN, "")
                if (cacheToken.isNotEmpty()) {
                    field = JsonUtil.fromJson(cacheToken, AccessToken::class.java)
                }
            }
            return field
        }
        set(value) {
            field = value
            if (value == null) {
                clearCache()
            } else {
                user ?: return
                saveToken()
            }
        }

    /** The users I blocked while the app runs. */
    val blockedUserIds: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** Notes that I blocked [userId]. */
    fun addBlock(userId: String) {
        // Adding an id that is already present leaves the set unchanged.
        blockedUserIds += userId
    }

    /**
     * The user is restored lazily like the token, and a non-null assignment saves the user first
     * and then the token.
     */
    var user: UserEntity? = null
        get() {
            if (field == null) {
                val cacheUser = SharedPreferenceUtil.get(KEY_USER, "")
                if (cacheUser.isNotEmpty()) {
                    field = JsonUtil.fromJson(cacheUser, UserEntity::class.java)
                }
            }
            return field
        }
        set(value) {
            field = value
            if (value == null) {
                clearCache()
            } else {
                saveUser()
                saveToken()
            }
        }

    @JvmName("accessTokenOf")
    fun getAccessToken(): AccessToken? = accessToken

    @JvmName("putAccessToken")
    fun setAccessToken(value: AccessToken?) {
        accessToken = value
    }

    @JvmName("userOf")
    fun getUser(): UserEntity? = user

    /** The signed-in user, as the screens about me read it. */
    fun createMySelf(): UserEntity? = user

    @JvmName("putUser")
    fun setUser(value: UserEntity?) {
        user = value
    }

    private var autoRenew: Int = 0

    private var verified: Int = 0

    var autoRenewLiveData = MutableLiveData(autoRenew)

    var verifiedLiveData = MutableLiveData(verified)

    fun requestProfileInfo(
        owner: LifecycleOwner? = null,
        showVerifyFailDialog: Boolean = true,
        requestFinish: (() -> Unit)? = null
    ) {
        // With no signed-in user id nothing is requested, and requestFinish is then never called.
        user?.userId?.let {
            ApiService.api.getProfileInfo(it)
                .compose(RxUtil.ioMain())
                .subscribe(
                    HttpResultSubscriber(owner,
                        {
                            // Here `it` is the fetched UserEntity, and assigning it through the
                            // setter persists it and refreshes the analytics and crash user ids.
                            user = it
                            autoRenew = it.autoRenew
                            // Setting LiveData.value must happen on the main thread.
                            autoRenewLiveData.value = autoRenew
                            verified = it.verified
                            verifiedLiveData.value = verified
                            // The dialog is shown only when verified equals 3, the caller allows
                            // it and a rejection reason is present.
                            if (verified == 3 && showVerifyFailDialog && !it.verifyPhotoRejectReason.isBlank()) {
                                showVerifyFailedDialog(it.verifyPhotoRejectReason)
                            }
                        },
                        {
                        },
                        {
                            requestFinish?.invoke()
                        }))
        }
    }

    private fun showVerifyFailedDialog(msg: String) {
        SharedPreferenceUtil.put("KEY_VERIFY_FAIL_TIP_(user_id)", true)
        // If there is no current activity, no dialog appears, although the flag above has already
        // been stored.
        ActivityStackManager.instance.currentActivity()?.apply {
            CustomAlertDialog(
                this,
                string(R.string.title_verify_fail_notice1),
                msg,
                string(R.string.label_try_again),
                string(R.string.label_maybe_later),
                leftBtnColor = R.color.color_666666,
                rightBtnColor = R.color.text_theme,
                canceledOutSide = false,
                contentGravity = Gravity.START,
                rightAction = {
                    go("/user/verifyIdByRecordGuide") {
                        withBoolean("is_show_reject_dialog", true)
                    }
                }
            ).show()
        }
    }

    fun isLogin(): Boolean {
        // Both values are needed, and each getter may fall back to reading SharedPreferences.
        return accessToken != null && user != null
    }

    val isLogin: Boolean
        /**
         * The getter is renamed so its JVM name does not collide with the isLogin() function.
         */
        @JvmName("isLoginValue") get() = isLogin()

    /** Looking around without an account (not signed in). */
    fun isGuest(): Boolean = !isLogin()

    fun signOut(jumpLogin: Boolean = false) {
        // Session state and the old session's screens are cleared before navigating, so the target
        // screen starts with no user and nothing of the old session underneath.
        clearCache()
        ActivityStackManager.getInstance().clearTask()
        if (jumpLogin) {
            ARouter.getInstance().build("/sign/login").navigation()
        } else {
            ARouter.getInstance().build("/sign/splash").navigation()
        }
    }

    /**
     * clear() runs first so the lazy getters cannot restore the session from storage while
     * teardown is in progress.
     */
    fun clearCache() {
        clear()
        NotificationUtil.cancelAllNotification()
        BoostManager.instance.cancelAll()
        PaymentPlanManager.instance.cancelAll()
        // The messaging service is disconnected before it is destroyed, and only if the provider
        // has one.
        MessageProvider.instance.service?.let {
            it.disconnect()
            it.destroy()
        }
        CustomStickerManager.instance.clearCustomSticker()
        // When this is reached from a setter that is assigning null, that field is already null,
        // so video teardown is skipped. From signOut with a live session, it runs.
        if (isLogin()) {
            // The resource flags choose between the Agora video provider and the other video
            // provider.
            if (BaseApplication.gContext.boolean(R.bool.need_video_chat)) {
                if (boolean(R.bool.use_agora_video_chat)) {
                    AgoraVideoProvider.instance.service?.destroy(BaseApplication.gContext.boolean(R.bool.need_video_chat))
                } else {
                    VideoProvider.instance.service?.destroy(BaseApplication.gContext.boolean(R.bool.need_video_chat))
                }
            }
        }
        // These checks stop the recursion: the stored JSON is already removed, so once a field is
        // null its getter returns null and the setter is not called again.
        if (accessToken != null) {
            accessToken = null
        }
        if (user != null) {
            user = null
        }
        Firebase.crashlytics.setUserId("")
    }

    fun saveUser() {
        // With no user, the id falls back to the empty string for both analytics calls.
        val userId = user?.userId ?: ""
        Firebase.crashlytics.setUserId(user?.userId ?: userId)
        FirebaseAnalytics.getInstance(BaseApplication.gContext).setUserId(userId)
        user?.let {
            // The user is stored as JSON along with the email used at last login.
            SharedPreferenceUtil.put(KEY_USER, JsonUtil.toJson(it))
            SharedPreferenceUtil.put("key_last_login_email", it.email)
        }
    }

    private fun saveToken() {
        // Nothing is written while the token is null.
        accessToken?.let {
            SharedPreferenceUtil.put(KEY_TOKEN, JsonUtil.toJson(it))
        }
    }

    private fun clear() {
        SharedPreferenceUtil.remove(KEY_TOKEN)
        SharedPreferenceUtil.remove(KEY_USER)
        SharedPreferenceUtil.remove("key_identify_key_(user_id)")
    }

    /**
     * The result is true only when every listed field is filled, numeric choices count as set when
     * they are above zero, and it is false when there is no user. For example, a profile with
     * everything set but an empty privateAlbum yields false.
     */
    fun profileComplete() =
        user?.let {
            it.username.isNotEmpty() &&
                    it.birthday.isNotEmpty() &&
                    it.gender > 0 &&
                    !it.location.isEmpty() &&
                    it.headline.isNotEmpty() &&
                    it.about.isNotEmpty() &&
                    it.income > 0 &&
                    it.height > 0 &&
                    it.body > 0 &&
                    it.eyes > 0 &&
                    it.hair > 0 &&
                    it.sign > 0 &&
                    it.education > 0 &&
                    it.ethnicity > 0 &&
                    it.language > 0 &&
                    it.politicalBelief > 0 &&
                    it.religion > 0 &&
                    it.occupation > 0 &&
                    it.smoke > 0 &&
                    it.drink > 0 &&
                    it.haveChildren > 0 &&
                    it.wantChildren > 0 &&
                    it.pet > 0 &&
                    it.matchAbout.isNotEmpty() &&
                    it.matchGender > 0 &&
                    it.matchAge.max > 0 &&
                    it.matchAge.min > 0 &&
                    it.matchRelationship > 0 &&
                    it.personality > 0 &&
                    it.hobby > 0 &&
                    it.favoriteMusic > 0 &&
                    it.photos.isNotEmpty() &&
                    it.privateAlbum.isNotEmpty()
        } ?: false

    /* 用户信息缓存策略：
    * 离线接口，根据用户id获取用户信息；
    * 设计：本地存一个缓存用户id列表，最大数量100，如果超过100只保留最后100的用户id，多余的移除掉；
    *      超过100个用户id，根据超出最大值的用户id移除
    * */

    private var cacheUserIds: HashSet<String> = HashSet()

    /**
     * 读取缓存用户信息
     */

    fun getUserInfo(userId: String): UserEntity? { synchronized(this) {
        // Cache keys include the signed-in user's id, so there is nothing to look up when signed
        // out.
        user ?: return null
        // The id list is reloaded from CacheManager on each call and replaces the in-memory copy.
        val cacheUserIdsObject = CacheManager.instance.get(cacheIdsKey)
        (cacheUserIdsObject as HashSet<String>?)?.let {
            cacheUserIds = it
        }
        val cacheId = cacheUserIds.find { userId == it } ?: return null
        val cacheUserInfo = CacheManager.instance.get(getCacheUserKey(cacheId)) as UserEntity?
        if (cacheUserInfo == null) {
            // An id whose info is missing is removed from the list, for example after
            // removeUserInfo, which leaves the id listed.
            cacheUserIds.remove(cacheId)
            CacheManager.instance.put(cacheIdsKey, cacheUserIds)
        }
        return cacheUserInfo
    } }

    /**
     * 移除用户
     */
    fun removeUserInfo(userId: String) {
        // This is a no-op when signed out. Otherwise it runs on an IO coroutine under the same
        // lock as getUserInfo and putUserInfo.
        user ?: return
        CoroutineScope(Dispatchers.IO).launch {
            synchronized(this@UserManager) {
            val cacheUserIdsObject = CacheManager.instance.get(cacheIdsKey)
            (cacheUserIdsObject as HashSet<String>?)?.let {
                cacheUserIds = it
            }
            // return@launch leaves the synchronized block, which releases the lock.
            val cacheId = cacheUserIds.find { userId == it } ?: return@launch
            // Only the info entry is removed; the id stays listed until getUserInfo finds its info
            // gone.
            CacheManager.instance.remove(getCacheUserKey(cacheId))
            }
        }
    }

    /**
     * 保存用户
     */
    fun putUserInfo(userInfo: UserEntity) {
        user ?: return
        CoroutineScope(Dispatchers.IO).launch {
            synchronized(this@UserManager) {
            // This works on the stored list directly and does not refresh cacheUserIds, which
            // getUserInfo reloads anyway.
            var cacheUserIdsObject = CacheManager.instance.get(cacheIdsKey)
            if (cacheUserIdsObject == null) {
                cacheUserIdsObject = HashSet<String>()
            }
            val cacheIds = cacheUserIdsObject as HashSet<String>
            val cacheCount = cacheIds.size
            // added is false when the id is already listed.
            val added = cacheIds.add(userInfo.userId)
            CacheManager.instance.put(getCacheUserKey(userInfo.userId), userInfo)
            // For example, with 100 ids listed, adding a new one gives 101. takeLast(100) then
            // keeps all but the first id in the set's iteration order, and that id and its info
            // are dropped.
            if (cacheIds.size > MAX_USER_INFO_SIZE) {
                // These are the ids to keep, taken from the end of the set's iteration order.
                val removeList = cacheIds.toList().takeLast(MAX_USER_INFO_SIZE)
                // Drop the ids outside the kept list together with their cached user info
                val iterator = cacheIds.iterator()
                while (iterator.hasNext()) {
                    val next = iterator.next()
                    if (!removeList.contains(next)) {
                        CacheManager.instance.remove(getCacheUserKey(next))
                        iterator.remove()
                    }
                }
            }
            // The id list is written back only when it changed; re-adding an id already
            // listed stores the new info but leaves the list as it was.
            if (added || cacheIds.size != cacheCount) {
                CacheManager.instance.put(cacheIdsKey, cacheIds)
            }
            }
        }
    }

    /**
     * For a signed-in user "a" and a target "b", this gives "key_cache_user_info_a_b". With no
     * user, the template inserts "null".
     */
    private fun getCacheUserKey(userId: String) = "$KEY_CACHE_USER_INFO${user?.userId}_$userId"

    /**
     * The id list is also stored per signed-in account.
     */
    private val cacheIdsKey get() = "$KEY_CACHE_USER_IDS${user?.userId}"

    fun getLastNotificationShowTime(): Long {
        // Zero means not loaded yet, so a stored value of 0 is read again on every call.
        if (lastNotificationShowTime == 0L) {
            lastNotificationShowTime = SharedPreferenceUtil.get(
                KEY_CACHE_LAST_SHOW_NOTIFICATION_DIALOG_TIME, 0L
            )
        }
        return lastNotificationShowTime
    }

    private var lastNotificationShowTime: Long = 0L

    fun putNotificationShowTime(time: Long) {
        // The value is kept in memory and in SharedPreferences, so later reads skip storage.
        lastNotificationShowTime = time
        SharedPreferenceUtil.put(KEY_CACHE_LAST_SHOW_NOTIFICATION_DIALOG_TIME, time)
    }

    fun isImpersonate(): Boolean {
        // This is false when there is no user.
        return user?.impersonate == 1
    }

    var keyBordHeight = 0
    /**
     * The default height is 40% of the screen height in integer arithmetic, for example 2400 * 40
     * / 100 = 960.
     */
    var defaultKeyHeight = ScreenUtil.getScreenHeight() * 40 / 100

    val userSetFontScale: Float
        @JvmName("userSetFontScaleValue") get() = getUserSetFontScale()

    fun getUserSetFontScale(): Float {
        // The user's font scale is read only when the library resource allows in-app text sizing.
        // Otherwise, or if the read throws, 1f is returned.
        return if (boolean(com.ralrofen.libs.R.bool.app_can_change_text_size_in_app)) {
            try {
                SPUtils.getInstance().getFloat("FONT_USER_SET_CONFIG", 1f)
            } catch (e: Exception) {
                1f
            }
        } else {
            1f
        }
    }

    init {
        // The init block runs after the property initializers above it, so defaultKeyHeight is
        // already computed here.
        keyBordHeight = defaultKeyHeight
    }
}
