/*
 * Puts the moment id into a Postcard under key_moment_id. The shared Ref holder is read when
 * invoke runs, not when the object is built.
 */
package com.ralrofen.main.activity

import com.alibaba.android.arouter.facade.Postcard
import kotlin.jvm.internal.Ref

internal class MomentDetailPostcardInit(private val timelineId:Ref.ObjectRef<String>) :(Postcard)->Unit{
        override fun invoke(postcard:Postcard) {
            postcard.withString("key_moment_id", timelineId.element)
        }
}
