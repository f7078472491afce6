/*
 * Postcard filler that puts 12 under the photo_type extra.
 */
package com.ralrofen.user.fragment

import com.alibaba.android.arouter.facade.Postcard

internal val photoTypeTwelveGoAction: (Postcard) -> Unit = {
    it.withInt("photo_type", 12)
}
