/*
 * Holds one shared slot for a Facebook service found through ARouter: callers read
 * FbProvider.instance.service, which stays null until something assigns an IFbProvider
 * implementation.
 */
package com.ralrofen.common.router.provider

import android.app.Application
import com.alibaba.android.arouter.facade.template.IProvider
import java.math.BigDecimal

class FbProvider {
    var service: IFbProvider? = null

    interface IFbProvider : IProvider {
        fun facebookSdkInitialize(applicationContext: Application)
        fun requestPhoto(block: (String) -> Unit)
        fun canReadPhoto(): Boolean
        /**
         * Callers that leave out currency send "USD", because the default is declared on the
         * interface itself.
         */
        fun faceBookAddToCart(
            contentType: String,
            contentId: String,
            currency: String = "USD"
        )

        fun faceBookLogPurchase(purchaseAmount: BigDecimal, currency: String)
        fun fbLogout()
    }

    companion object {
        /**
         * Created once, on first access, under lazy's default synchronized mode.
         */
        val instance: FbProvider by lazy { FbProvider() }
    }
}
