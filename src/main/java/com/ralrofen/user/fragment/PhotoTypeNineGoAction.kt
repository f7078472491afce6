/*
 * Postcard filler that puts 9 under the photo_type extra.
 */
package com.ralrofen.user.fragment

import com.alibaba.android.arouter.facade.Postcard

internal val photoTypeNineGoAction: (Postcard) -> Unit = {
    it.withInt("photo_type", 9)
}
