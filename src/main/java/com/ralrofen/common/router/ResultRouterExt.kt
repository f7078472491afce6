package com.ralrofen.common.router

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.alibaba.android.arouter.core.LogisticsCenter
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.launcher.ARouter
import java.util.UUID

/**
 * Opens [path] from [mContext] with the extras of [intentFunction]; when that screen closes,
 * [onActivityResultFunction] runs (whatever its result). The result comes back through the
 * activity's result registry; [requestCode] names the request.
 */
fun go(
    path: String,
    mContext: Activity,
    requestCode: Int,
    onActivityResultFunction: () -> Unit,
    intentFunction: Postcard.() -> Unit,
) {
    val postcard = ARouter.getInstance().build(path).with(intentFunction)
    LogisticsCenter.completion(postcard)
    val intent = Intent(mContext, postcard.destination).putExtras(postcard.extras)
    val activity = mContext as? ComponentActivity
    if (activity == null) {
        mContext.startActivityForResult(intent, requestCode)
        return
    }
    var launcher: androidx.activity.result.ActivityResultLauncher<Intent>? = null
    launcher = activity.activityResultRegistry.register("go-$path-$requestCode-${UUID.randomUUID()}",
        ActivityResultContracts.StartActivityForResult()) {
        launcher?.unregister()
        onActivityResultFunction()
    }
    launcher.launch(intent)
}

/** [go] for a path: opens it from [context]; [onResult] runs when it closes. */
@JvmName("goForResult")
fun String.go(context: Activity, requestCode: Int, onResult: () -> Unit, param: Postcard.() -> Unit) =
    go(this, mContext = context, requestCode = requestCode, onActivityResultFunction = onResult, intentFunction = param)
