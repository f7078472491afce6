/*
 * Turns push payload maps (string keys "type", "title", "message" and an "extra" JSON string) into
 * system notifications. Each show method parses the payload, maps the type to a PushEnum and its
 * group name to a PushGroupEnum, creates a channel named after the type, resolves an ARouter route
 * into the Intent of a PendingIntent, and fills a NotificationCompat builder. The builder is then
 * posted at once, or handed with a posting lambda to a Glide target when an avatar URL is present.
 * The only shared state is the set of used ids kept by getNewNId; the remaining helpers query or
 * cancel the app's active notifications.
 */
package com.ralrofen.common.notification

import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.service.notification.StatusBarNotification
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.launcher.ARouter
import com.blankj.utilcode.util.ConvertUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonSyntaxException
import com.ralrofen.common.R
import com.ralrofen.common.extend.myIsDigitsOnly
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.StringUtils
import com.ralrofen.libs.BaseApplication
import com.ralrofen.libs.BaseApplication.Companion.gContext
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.glideTransform.BlurTransformation
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.json.JsonUtil

/**
 * Every method reaches the system through gContext, and the id set below is its only mutable
 * state.
 */
object NotificationUtil {
    /**
     * Ids seen in the status bar or handed out are added here and never removed. An id that was once used
     * stays reserved for as long as this object lives, so new ids only grow.
     */
    private val exitNIdSet = HashSet<Int>()

    /**
     * 返回一个不曾用过的notification id, 不用叠加
     *
     * @return 一个新的notification id
     */
    private fun getNewNId(): Int {
        // Counting starts at 0, so the result is the smallest free non-negative id.
        var nId = 0
        val nm = gContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Ids already in the status bar are merged first, including summary ids posted directly
        // under a group or user id, so a new id never matches one that is currently showing.
        val sbNs = nm.activeNotifications
        for (sbNotification in sbNs) {
            val existedNId = sbNotification.id
            exitNIdSet.add(existedNId)
        }

        // This returns the smallest id not yet recorded. For example, with recorded ids 0, 1 and
        // 3, it returns 2. The returned id itself is recorded at once, so it is not handed out
        // again.
        while (exitNIdSet.contains(nId)) {
            nId++
        }
        exitNIdSet.add(nId)
        return nId
    }

    /**
     * 显示产品端的通知
     *
     * @param data HashMap<String, String>
     */
    fun showMasonNotification(data: HashMap<String, String>, checkLogin: Boolean = true) {
        // A logged-out user gets nothing when the check is requested; passing checkLogin = false
        // skips it and sends a tap to the splash route instead.
        if (checkLogin && !UserManager.instance.isLogin) return
        // A payload without "type" shows nothing.
        val pushType = data["type"] ?: return
        val title = data["title"]
        val message = data["message"]
        var extraMap: HashMap<String, Any>? = null
        try {
            // Malformed JSON is only logged, leaving extraMap null, so userId and avatarUrl are
            // then treated as absent.
            extraMap =
                JsonUtil.fromJson(data["extra"], HashMap::class.java) as HashMap<String, Any>?
        } catch (e: JsonSyntaxException) {
            Flog.e(e.toString())
        }
        val context = gContext
        var pushEnum: PushEnum? = null
        // Linear match on the type string; an unknown type falls back to PushEnum.Default below.
        for (enumPush in PushEnum.values()) {
            if (enumPush.pushType == pushType) {
                pushEnum = enumPush
                break
            }
        }
        if (pushEnum == null) {
            pushEnum = PushEnum.Default
        }

        // The group is matched by name. An unmatched name becomes PushGroupEnum.Default, which
        // isCanShowNotification always allows through its else branch.
        var pushGroupEnum: PushGroupEnum? = null
        for (enumGroup in PushGroupEnum.values()) {
            if (enumGroup.groupName == pushEnum.groupName) {
                pushGroupEnum = enumGroup
                break
            }
        }
        if (pushGroupEnum == null) {
            pushGroupEnum = PushGroupEnum.Default
        }

        // 判断设置是否关闭，如果关闭则不显示
        if (!isCanShowNotification(pushGroupEnum)) {
            return
        }

        // Channel id and name are both the push type, so each type gets its own channel, created
        // before the builder uses that id.
        createNotificationChannel(pushEnum.pushType)

        val toUserId = if (extraMap != null) extraMap["userId"].toString() else null
        // groupId是int类型的，groupName对应的是group类型的
        var id = pushGroupEnum.groupId
        var groupName = pushGroupEnum.groupName
        if (!TextUtils.isEmpty(toUserId)) {
            // 消息通知按用户分组，用户id不是纯数字时id为0
            if (pushGroupEnum.groupName == "Messages") {
                // For Messages, each sender becomes its own group. For example, userId "1024"
                // gives id 1024 and group "1024", while "ab12" gives id 0, which later turns off
                // the summary.
                id = if (toUserId != null && toUserId.myIsDigitsOnly()) {
                    toUserId.toInt()
                } else {
                    0
                }
                groupName = toUserId.toString()
            }
        }
        // This id belongs to the posted notification itself; id above is used only for the group
        // summary.
        val notificationId = getNewNId()
        //防止极端情况下application为null
        if (BaseApplication.mAppContextIsInit()) {
            val appContext = gContext.applicationContext
            // ARouter must be initialised before build and completion below can resolve a route.
            ARouter.init(appContext as Application?)
        }
        // A logged-in path opens the main tab; otherwise the splash route is used.
        val postcard: Postcard = if (checkLogin) {
            ARouter.getInstance().build("/main/mainTab")
        } else {
            ARouter.getInstance().build("/sign/splash")
        }
        // completion fills postcard.destination with the activity class for the path, so the
        // Intent can be built explicitly.
        LogisticsCenter.completion(postcard)
        val intent = Intent(context, postcard.destination)
        val intentBundle = Bundle()
        // The whole raw payload travels to the destination as a Serializable under "extra".
        intentBundle.putSerializable("extra", data)
        intent.putExtras(intentBundle)
        // The task stack adds the destination's manifest parents, so Back from the opened screen
        // goes up that chain.
        val stackBuilder = TaskStackBuilder.create(context)
        stackBuilder.addNextIntentWithParentStack(intent)
        // The request code is the notification id, so each notification from this method keeps
        // its own PendingIntent and its own extras.
        val intentPi = stackBuilder.getPendingIntent(
            notificationId,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The channel id here must equal the one created above. The message passes through
        // deleteSugar for both the collapsed and expanded text.
        val mBuilder = NotificationCompat.Builder(context, pushEnum.pushType)
            .setDefaults(Notification.DEFAULT_ALL)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setSmallIcon(R.drawable.icon_push)
            .setContentText(StringUtils.deleteSugar(message))
            .setColor(context.getColor(R.color.color_notification_icon_bg))
            // 设置Notification的重要级别，画伸缩、铃声或震动。Notification要求Android 4.1或更高的版本。如果您支持4.1之前的版本，则可以通过setPriority（）实现相同的效果
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setStyle(NotificationCompat.BigTextStyle().bigText(StringUtils.deleteSugar(message)))
            .setAutoCancel(true)
            .setGroup(groupName)
            .setContentIntent(intentPi)

        // A null or empty title leaves no content title; the team channel message string is
        // swapped for its dedicated notification title.
        if (!TextUtils.isEmpty(title)) {
            if (title == string(R.string.team_channel_message)) {
                mBuilder.setContentTitle(string(R.string.team_channel_notification_title))
            } else {
                mBuilder.setContentTitle(StringUtils.deleteSugar(title))
            }
        }

        // The avatar comes only from the parsed extra; without it the notification is posted
        // immediately.
        val avatarUrl = if (extraMap != null) extraMap["avatarUrl"] as String? else null
        // Captures id, groupName and the builder, and runs either now or later from a Glide
        // target, so it must not depend on state that changes after this method returns.
        val showNotification = {
            val nmc = NotificationManagerCompat.from(context)
            //如果是总结通知，为了显示该总结通知，则把当前目标通知关闭声音和震动，然后再创建总结通知
            val isCfiaGroup = id != 0 && showedThisGroup(groupName)
            if (isCfiaGroup) mBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
            nmc.notify(notificationId, mBuilder.build())
            if (isCfiaGroup) {
                // From the second notification of a group on, the same builder is reposted as a
                // summary with no tap action under id. Repeated summaries replace each other, and
                // GROUP_ALERT_SUMMARY leaves the alert sound to the summary alone.
                mBuilder.setGroupSummary(true).setContentIntent(null)
                nmc.notify(id, mBuilder.build())
            }
        }
        if (TextUtils.isEmpty(avatarUrl)) {
            showNotification()
        } else {
            //未开启金会员显示高斯模糊图，获取用户信息来判断是否开启
            val userInfo = UserManager.instance.getUser()
            // Like and View pushes for a user without gold get a blurred circle avatar; every
            // other case gets only the circle crop.
            if (!userInfo!!.isGold && (pushType == PushEnum.Like.pushType || pushType == PushEnum.View.pushType)) {
                val multiTransformation = MultiTransformation(
                    BlurTransformation(28, 5), CircleCrop()
                )
                // Glide loads asynchronously, so posting is left to MasonBlurTarget, which
                // receives the builder and the posting lambda.
                Glide
                    .with(context)
                    .asBitmap()
                    .apply(RequestOptions.bitmapTransform(multiTransformation))
                    .load(avatarUrl)
                    .into(MasonBlurTarget(mBuilder, showNotification))
            } else {
                // Same load without blur; MasonCircleTarget receives the builder and lambda.
                Glide
                    .with(context)
                    .asBitmap()
                    .apply(RequestOptions.bitmapTransform(CircleCrop()))
                    .load(avatarUrl)
                    .into(MasonCircleTarget(mBuilder, showNotification))
            }
        }
    }

    /**
     * 显示离线推送的通知
     *
     * @param data HashMap<String, String>
     */
    fun showMasonOfflineNotification(data: HashMap<String, String>, checkLogin: Boolean = true) {
        // An empty payload returns before the login check.
        if (data.isEmpty()) {
            return
        }
        if (checkLogin && !UserManager.instance.isLogin) return
        val pushType = data["type"] ?: return
        val title = data["title"]
        val message = data["message"]
        var extraMap: HashMap<String, Any>? = null
        try {
            extraMap =
                JsonUtil.fromJson(data["extra"], HashMap::class.java) as HashMap<String, Any>?
        } catch (e: JsonSyntaxException) {
            Flog.e(e.toString())
        }
        // 应用在前台时只显示已开启应用内通知的点赞、浏览和消息通知
        if (AppUtil.isAppOnForeground()) {
            if (pushType != PushEnum.Like.pushType && pushType != PushEnum.View.pushType && pushType != PushEnum.Message.pushType) {
                return
            }
            if (pushType == PushEnum.Like.pushType && !SharedPreferenceUtil.get("KEY_IN_APP_NOTIFICATION_LIKES_YOU", true)) {
                return
            }
            if (pushType == PushEnum.View.pushType && !SharedPreferenceUtil.get("KEY_IN_APP_NOTIFICATION_VIEWED_YOU", true)) {
                return
            }
            if (pushType == PushEnum.Message.pushType && !SharedPreferenceUtil.get("KEY_IN_APP_NOTIFICATION_NEW_MSG", true)) {
                return
            }
        }
        val context = gContext
        var pushEnum: PushEnum? = null
        for (enumPush in PushEnum.values()) {
            if (enumPush.pushType == pushType) {
                pushEnum = enumPush
                break
            }
        }
        if (pushEnum == null) {
            pushEnum = PushEnum.Default
        }

        var pushGroupEnum: PushGroupEnum? = null
        for (enumGroup in PushGroupEnum.values()) {
            if (enumGroup.groupName == pushEnum.groupName) {
                pushGroupEnum = enumGroup
                break
            }
        }
        if (pushGroupEnum == null) {
            pushGroupEnum = PushGroupEnum.Default
        }

        // 判断设置是否关闭，如果关闭则不显示
        if (!isCanShowNotification(pushGroupEnum)) {
            return
        }

        createNotificationChannel(pushEnum.pushType)

        val toUserId = if (extraMap != null) extraMap["userId"].toString() else null
        // groupId是int类型的，groupName对应的是group类型的
        var id = pushGroupEnum.groupId
        var groupName = pushGroupEnum.groupName
        if (!TextUtils.isEmpty(toUserId)) {
            // 消息通知按用户分组，用户id不是纯数字时id为0
            if (pushGroupEnum.groupName == "Messages") {
                id = if (toUserId != null && toUserId.myIsDigitsOnly()) {
                    toUserId.toInt()
                } else {
                    0
                }
                groupName = toUserId.toString()
            }
        }
        val notificationId = getNewNId()
        //防止极端情况下application为null
        if (BaseApplication.mAppContextIsInit()) {
            val appContext = gContext.applicationContext
            ARouter.init(appContext as Application?)
        }
        // Only a String value parsed by parseBoolean, meaning "true" in any case, enables chat
        // routing. A non-String value throws ClassCastException, which is caught and gives false.
        var canPushLocalMsg = false
        if (extraMap != null) {
            try {
                canPushLocalMsg = java.lang.Boolean.parseBoolean(extraMap["canPushLocalMsg"] as String?)
            } catch (e: Exception) {
                canPushLocalMsg = false
            }
        }
        // Logged in with canPushLocalMsg opens the chat; logged in without it opens the main tab;
        // otherwise the splash route.
        val postcard: Postcard = if (checkLogin) {
            if (canPushLocalMsg) {
                ARouter.getInstance().build("/message/messageChat")
            } else {
                ARouter.getInstance().build("/main/mainTab")
            }
        } else {
            ARouter.getInstance().build("/sign/splash")
        }
        LogisticsCenter.completion(postcard)
        val intent = Intent(context, postcard.destination)
        val intentBundle = Bundle()
        intentBundle.putSerializable("extra", data)
        // isOnline records that the app was in the foreground when the notification was built, not
        // when it is tapped.
        if (AppUtil.isAppOnForeground()) intentBundle.putBoolean("isOnline", true)
        intent.putExtras(intentBundle)
        // The request code is id (the group or user id), not notificationId. Notifications with
        // the same id and destination therefore share one PendingIntent, and FLAG_UPDATE_CURRENT
        // replaces its extras with the latest payload.
        val intentPi = PendingIntent.getActivity(
            context,
            id,
            intent,
            flagUpdateCurrent(true)
        )
        // Same builder setup as the online path, but the intent has no parent task stack.
        val mBuilder = NotificationCompat.Builder(context, pushEnum.pushType)
            .setDefaults(Notification.DEFAULT_ALL)
            .setCategory(Notification.CATEGORY_REMINDER)
            .setSmallIcon(R.drawable.icon_push)
            .setColor(context.getColor(R.color.color_notification_icon_bg))
            .setContentText(StringUtils.deleteSugar(message))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setStyle(NotificationCompat.BigTextStyle().bigText(StringUtils.deleteSugar(message)))
            .setAutoCancel(true)
            .setGroup(groupName)
            .setContentIntent(intentPi)

        if (!TextUtils.isEmpty(title)) {
            if (title == string(R.string.team_channel_message)) {
                mBuilder.setContentTitle(string(R.string.team_channel_notification_title))
            } else {
                mBuilder.setContentTitle(StringUtils.deleteSugar(title))
            }
        }

        val avatarUrl = if (extraMap != null) extraMap["avatarUrl"] as String? else null
        val showNotification = {
            val nmc = NotificationManagerCompat.from(context)
            //如果是总结通知，为了显示该总结通知，则把当前目标通知关闭声音和震动，然后再创建总结通知
            val isCfiaGroup = id != 0 && showedThisGroup(groupName)
            if (isCfiaGroup) mBuilder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY)
            nmc.notify(notificationId, mBuilder.build())
            if (isCfiaGroup) {
                mBuilder.setGroupSummary(true).setContentIntent(null)
                nmc.notify(id, mBuilder.build())
            }
        }
        // Each branch returns after choosing how to post, so exactly one of the three posting
        // paths runs.
        if (TextUtils.isEmpty(avatarUrl)) {
            showNotification()
            return
        }
        //未开启金会员显示高斯模糊图，获取用户信息来判断是否开启
        val userInfo = UserManager.instance.getUser()
        // Same blur rule as the online path: Like and View for a user without gold.
        if (!userInfo!!.isGold && (pushType == PushEnum.Like.pushType || pushType == PushEnum.View.pushType)) {
            val multiTransformation = MultiTransformation(
                BlurTransformation(28, 5), CircleCrop()
            )
            Glide
                .with(context)
                .asBitmap()
                .apply(RequestOptions.bitmapTransform(multiTransformation))
                .load(avatarUrl)
                .into(MasonBlurTarget(mBuilder, showNotification))
            return
        }
        Glide
            .with(context)
            .asBitmap()
            .apply(RequestOptions.bitmapTransform(CircleCrop()))
            .load(avatarUrl)
            .into(MasonCircleTarget(mBuilder, showNotification))
    }

    /**
     * From Android 12 (S) a PendingIntent must state FLAG_MUTABLE or FLAG_IMMUTABLE. Below S,
     * FLAG_UPDATE_CURRENT alone yields a mutable one; the immutable branch always adds
     * FLAG_IMMUTABLE.
     */
    private fun flagUpdateCurrent(mutable: Boolean): Int {
        return if (mutable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        }
    }


    /**
     * Unlike the two methods above, only an empty map or a missing type stops this one; it runs no
     * login or group settings check.
     */
    fun showMessageOfflineNotification(data: HashMap<String, String>, checkLogin: Boolean = true) {
        // 没有参数时不显示通知
        if (data.isEmpty()) {
            return
        }

        val pushType = data["type"] ?: return
        val title = data["title"]
        val message = data["message"]
        var extraMap: HashMap<String, Any>? = null
        try {
            extraMap =
                JsonUtil.fromJson(data["extra"], HashMap::class.java) as HashMap<String, Any>?
        } catch (e: JsonSyntaxException) {
            Flog.e(e.toString())
        }
        val context = gContext

        var pushEnum: PushEnum? = null
        for (enumPush in PushEnum.values()) {
            if (enumPush.pushType == pushType) {
                pushEnum = enumPush
                break
            }
        }
        pushEnum = pushEnum ?: PushEnum.Default

        var pushGroupEnum: PushGroupEnum? = null
        for (enumGroup in PushGroupEnum.values()) {
            if (enumGroup.groupName == pushEnum.groupName) {
                pushGroupEnum = enumGroup
                break
            }
        }
        pushGroupEnum = pushGroupEnum ?: PushGroupEnum.Default

        createNotificationChannel(pushEnum.pushType)

        val toUserId = if (extraMap != null) extraMap["userId"].toString() else null
        // Read as text and used only in the title suffix.
        val messageSize = if (extraMap != null) extraMap["newMessageCnt"].toString() else "0"
        // groupId是int类型的，groupName对应的是group类型的
        var id = pushGroupEnum.groupId
        var groupName = pushGroupEnum.groupName
        if (!TextUtils.isEmpty(toUserId)) {
            // 消息通知按用户区分，用户id不是纯数字时id为0
            if (pushGroupEnum.groupName == "Messages") {
                // Same per-sender id rule as the other paths; a non-numeric userId gives 0.
                id = if (toUserId != null && toUserId.myIsDigitsOnly()) {
                    toUserId.toInt()
                } else {
                    0
                }
                groupName = toUserId.toString()
            }
        }
        // Both routes are resolved up front; the foreground state at build time picks the chat
        // bubble screen, otherwise the out-of-app screen.
        val postcardMessage = ARouter.getInstance().build("/message/messageChatBubble")
        LogisticsCenter.completion(postcardMessage)
        val postcardOutApp = ARouter.getInstance().build("/message/messageOutApp")
        LogisticsCenter.completion(postcardOutApp)
        val intent =
            Intent(context, if (AppUtil.isAppOnForeground()) postcardMessage.destination else postcardOutApp.destination)
        val intentBundle = Bundle()
        intentBundle.putSerializable("extra", data)
        intent.putExtras(intentBundle)

        val intentPi = PendingIntent.getActivity(
            context,
            id,
            intent,
            flagUpdateCurrent(true)
        )

        // Message category with high priority and private lock-screen visibility; no group is set
        // here.
        val mBuilder = NotificationCompat.Builder(context, pushEnum.pushType)
            .setDefaults(Notification.DEFAULT_ALL)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setSmallIcon(R.drawable.icon_push)
            .setContentText(StringUtils.deleteSugar(message))
            .setColor(context.getColor(R.color.color_notification_icon_bg))
            // 设置Notification的重要级别，画伸缩、铃声或震动。Notification要求Android 4.1或更高的版本。如果您支持4.1之前的版本，则可以通过setPriority（）实现相同的效果
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setStyle(NotificationCompat.BigTextStyle().bigText(StringUtils.deleteSugar(message)))
            .setAutoCancel(true)
            // 设置时间戳
            .setShowWhen(true)
            .setContentIntent(intentPi)
        if (!TextUtils.isEmpty(title)) {
            // For example, a count of "3" gives "title (3 new messages)", while "1" or a non-digit
            // value adds nothing.
            val extraStr =
                if (messageSize.myIsDigitsOnly() && messageSize.toInt() > 1) " (${messageSize} new messages)" else ""
            mBuilder.setContentTitle(StringUtils.deleteSugar(title) + extraStr)
        }

        val avatarUrl = if (extraMap != null) extraMap["avatarUrl"] as String? else null

        // Posts under id rather than a fresh id, so a new message from the same sender replaces
        // that sender's previous notification; every push sharing id 0 also replaces one another.
        val showNotification = {
            val nmc = NotificationManagerCompat.from(context)
            nmc.notify(id, mBuilder.build())
        }

        // Without an avatar, a bundled placeholder image becomes the large icon before posting.
        if (TextUtils.isEmpty(avatarUrl)) {
            //没有头像时展示默认图片
            mBuilder.setLargeIcon(
                ConvertUtils.drawable2Bitmap(
                    drawable(
                        context, R.drawable.icon_hiden_userprofile
                    )
                )
            )
            showNotification()
        } else {
            // MessageOfflineTarget receives the builder and the posting lambda once the
            // circle-cropped avatar has loaded.
            Glide
                .with(context)
                .asBitmap()
                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                .load(avatarUrl)
                .into(MessageOfflineTarget(mBuilder, showNotification))
        }
    }

    /**
     * 8.0之后创建渠道，添加到每个通知使用
     */
    private fun createNotificationChannel(channelId: String) {
        // Channels exist only from Android 8.0 (O); older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notificationManager =
            gContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val importance = NotificationManager.IMPORTANCE_HIGH
        // Recreating an existing channel id does not reset the importance a user changed, so it
        // can be called before every post.
        val notificationChannel = NotificationChannel(channelId, channelId, importance)
        notificationManager.createNotificationChannel(notificationChannel)
    }

    /**
     * 状态栏中是否有这个Group的Notification
     *
     * @param groupName 通知组名称
     * @return true--有该通知组，false--没有该通知组
     */
    internal fun showedThisGroup(groupName: String?): Boolean {
        // Linear scan of this app's active notifications; the first one whose group equals
        // groupName answers true, and a null groupName matches ungrouped ones.
        val nm = gContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val sbNs = nm.activeNotifications
        var retSbN: StatusBarNotification? = null
        for (sbNotification in sbNs) {
            if (sbNotification.notification.group == groupName) {
                retSbN = sbNotification
                break
            }
        }
        return null != retSbN
    }

    /**
     * 需要检测设置
     *
     * @param groupEnum 通知组设置类型
     * @return true--可以显示通知，false--不显示通知
     */
    private fun isCanShowNotification(groupEnum: PushGroupEnum): Boolean {
        // Messages shows when no config is loaded and the in-app preference allows it, or when the
        // config has new_message == 1 or the preference allows it. For example, new_message 0 with
        // the preference unset still shows, since the preference defaults to true.
        return when (groupEnum) {
            PushGroupEnum.Messages -> {
                val notificationConfigEntity = com.ralrofen.common.manager.NotificationManager.getNotificationConfig()
                if (notificationConfigEntity == null) {
                    val mINShowMessage = SharedPreferenceUtil.get("KEY_IN_APP_NOTIFICATION_NEW_MSG", true)
                    mINShowMessage
                } else {
                    notificationConfigEntity.new_message == 1 || SharedPreferenceUtil.get("KEY_IN_APP_NOTIFICATION_NEW_MSG", true)
                }
            }

            // Connections and Activities stay hidden while no config is loaded; they show only
            // when their flag equals 1.
            PushGroupEnum.Connections -> {
                val notificationConfigEntity = com.ralrofen.common.manager.NotificationManager.getNotificationConfig()
                notificationConfigEntity != null && notificationConfigEntity.connection == 1
            }

            PushGroupEnum.Activities -> {
                val notificationConfigEntity = com.ralrofen.common.manager.NotificationManager.getNotificationConfig()
                notificationConfigEntity != null && notificationConfigEntity.activity == 1
            }

            else -> true
        }
    }

    /**
     * 取消分组的Notification消息
     *
     * @param groupName
     */
    fun cancelGroupNotification(groupName: String) {
        // The summary is built from the same builder and shares the group, so it is cancelled with
        // the children.
        val context = gContext
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (sbNotification in notificationManager.activeNotifications) {
            if (sbNotification.notification.group == groupName) {
                notificationManager.cancel(sbNotification.id)
            }
        }
    }

    /**
     * 取消所有该app的Notification的消息
     *
     */
    fun cancelAllNotification() {
        // Cancels only active notifications whose package name equals AppUtil.getPackageName(),
        // whatever their group.
        val context = gContext
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (sbNotification in notificationManager.activeNotifications) {
            if (sbNotification.packageName == AppUtil.getPackageName()) {
                notificationManager.cancel(sbNotification.id)
            }
        }
    }
}
