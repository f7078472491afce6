/*
 * Navigates to /moment/momentDetail and passes the Ref on unread. The postcard therefore carries
 * whatever id the holder has when routing fills it.
 */
package com.ralrofen.main.activity

import com.ralrofen.common.router.go
import kotlin.jvm.internal.Ref

internal class MomentDetailRouteAction(private val timelineId:Ref.ObjectRef<String>) :()->Unit{
        override fun invoke() {
            go(
                "/moment/momentDetail",
                param = MomentDetailPostcardInit(timelineId)
            )
        }
}
