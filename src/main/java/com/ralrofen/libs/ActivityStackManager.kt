package com.ralrofen.libs

import java.util.Stack

/**
 * Keeps every live [BaseActivity] in creation order. Activities add and remove themselves in
 * their lifecycle callbacks.
 */
class ActivityStackManager private constructor() {

    val activityStack = Stack<BaseActivity>()

    private var resumedActivity: BaseActivity? = null
    private var startedCount = 0

    fun addActivity(activity: BaseActivity) {
        activityStack.remove(activity)
        activityStack.push(activity)
    }

    fun removeActivity(activity: BaseActivity) {
        activityStack.remove(activity)
        if (resumedActivity === activity) {
            resumedActivity = null
        }
    }

    internal fun onActivityStarted() {
        startedCount++
    }

    internal fun onActivityStopped() {
        if (startedCount > 0) startedCount--
    }

    internal fun onActivityResumed(activity: BaseActivity) {
        resumedActivity = activity
    }

    internal fun onActivityPaused(activity: BaseActivity) {
        if (resumedActivity === activity) {
            resumedActivity = null
        }
    }

    /** True while at least one activity is started (visible). */
    fun isForeground(): Boolean = startedCount > 0

    /** The most recently created activity still alive, or null. */
    fun currentActivity(): BaseActivity? = if (activityStack.isEmpty()) null else activityStack.peek()

    /** The activity currently in the resumed state, or null when none is. */
    fun getActiveActivity(): BaseActivity? = resumedActivity

    /** Whether an activity of the given class name is in the stack. */
    fun containActivity(className: String): Boolean = activityStack.any { it.javaClass.name == className }

    /** Finishes every activity in the stack except [keep]. */
    fun clearTask(keep: BaseActivity? = null) {
        val list = activityStack.toList()
        for (activity in list) {
            if (activity !== keep) {
                activityStack.remove(activity)
                if (!activity.isFinishing) activity.finish()
            }
        }
    }

    companion object {
        private val sInstance by lazy { ActivityStackManager() }

        val instance: ActivityStackManager
            @JvmName("instanceProperty")
            get() = sInstance

        @JvmStatic
        fun getInstance(): ActivityStackManager = sInstance
    }
}
