package com.ralrofen.user.activity

import kotlin.jvm.internal.Lambda

/**
 * No-op callback; invoking it has no effect.
 */
object EditMyFirstDateIdeaActivityInitListenerFirst : Lambda<Unit>(0), () -> Unit {
    override fun invoke() { }
}
