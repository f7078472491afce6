/*
 * The service sends one profile field to updateProfile as a single-entry map, on the io thread,
 * with results handled on the main thread. On success the server's user replaces the cached one,
 * an optional toast is shown, and the screens are notified. On failure the error message is
 * toasted. Either way, onFinish stops the service for the startId of that request. Each start
 * command makes its own request.
 */
package com.ralrofen.user.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.ralrofen.common.event.UpdateBasicInfoSuccessEvent
import com.ralrofen.common.event.UpdateProfileScoreEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.utils.EventBusHelper

/**
 * Saves one profile field ("updateName" = "user[field]", "updateInfo" = its value) in the
 * background; on success keeps the server's user, shows "toastStr" and, with "needUpdate",
 * tells the screens the basic info changed.
 */
class UploadUserInfoService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val name = intent?.getStringExtra("updateName").orEmpty()
        val info = intent?.getStringExtra("updateInfo").orEmpty()
        val toastStr = intent?.getStringExtra("toastStr").orEmpty()
        // "== true" turns a null intent into false.
        val needUpdate = intent?.getBooleanExtra("needUpdate", false) == true
        ApiService.api.updateProfile(mapOf(name to info)).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(onSuccess = {
                UserManager.getInstance().user = it
                if (toastStr.isNotEmpty()) ToastUtils.textToast(toastStr, level = ToastUtils.TOAST_LEVEL_SUCCESS)
                if (needUpdate) EventBusHelper.post(UpdateBasicInfoSuccessEvent())
                EventBusHelper.post(UpdateProfileScoreEvent())
            }, onFailed = { ToastUtils.textToast(it.message) }, onFinish = { stopSelf(startId) }))
        // If the process is killed, the system will not restart the service, so a request still in
        // flight is not resent.
        return START_NOT_STICKY
    }

    companion object {
        fun enqueueWork(context: Context, intent: Intent) {
            // This only starts the service; no queue is kept here.
            context.startService(intent)
        }
    }
}
