package com.ralrofen.common.data.entity

import java.io.Serializable

/** One option of a blog poll: [cnt] votes; [polled] 1 when the signed-in user chose it. */
data class BlogPollEntity(
    var optionId: Int = 0,
    var blogId: String = "",
    var descr: String = "",
    var cnt: Int = 0,
    var polled: Int = 0,
) : Serializable {
    var isPolled: Int
        @JvmName("isPolledOption") get() = polled
        @JvmName("setIsPolled") set(value) {
            polled = value
        }
}
