/*
 * A route parameter callback that leaves the given Postcard unchanged.
 */
package com.ralrofen.message.fragment

import com.alibaba.android.arouter.facade.Postcard

internal val HalfPricePaymentNavigation: (Postcard) -> Unit = {
}
