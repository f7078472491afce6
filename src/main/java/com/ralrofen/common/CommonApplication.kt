package com.ralrofen.common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.alibaba.android.arouter.launcher.ARouter
import com.facebook.drawee.backends.pipeline.Fresco
import com.ralrofen.common.router.go
import com.ralrofen.common.util.LockPatternUtils
import com.ralrofen.libs.BaseApplication

/**
 * The application: sets up the router and the image library (Fresco), and watches the activities
 * so that the app lock page shows when the app comes back to the foreground.
 */
open class CommonApplication : BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        ARouter.init(this)
        Fresco.initialize(this)
        registerActivityLifecycleCallbacks(StatisticActivityLifecycleCallback)
    }

    /**
     * Counts the started activities. When the count comes back from zero and a lock pattern is
     * saved, the lock page opens, unless [setAllowShowLockPage] turned that off for this return.
     */
    object StatisticActivityLifecycleCallback : Application.ActivityLifecycleCallbacks {

        private var startedCount = 0

        private var allowShowLockPage = true

        fun setAllowShowLockPage(allow: Boolean) {
            allowShowLockPage = allow
        }

        override fun onActivityStarted(activity: Activity) {
            if (startedCount++ == 0 && allowShowLockPage && LockPatternUtils(activity).savedPatternExists()) {
                go("/setting/setting_lock_pattern", activity)
            }
            allowShowLockPage = true
        }

        override fun onActivityStopped(activity: Activity) {
            startedCount--
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityResumed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {}
    }
}
