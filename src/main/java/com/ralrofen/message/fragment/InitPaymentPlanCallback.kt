/*
 * Opens the half-price payment screen once a payment plan has loaded, but only if three things
 * hold: a half-price promotion is running, the plan's guide flag is 1, and no half-price purchase
 * was made. The product list is ignored.
 */
package com.ralrofen.message.fragment

import com.android.billingclient.api.ProductDetails
import com.ralrofen.common.data.entity.PaymentPlanEntity
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.common.router.go

private val InitPaymentPlanCallback: (paymentPlanEntity: PaymentPlanEntity, list: List<ProductDetails>) -> Unit =
  { paymentPlanEntity, _ ->
    if (PaymentPlanManager.instance.isHalfPricePromoing()
      && paymentPlanEntity.promo.showGuide == 1
      && !PaymentPlanManager.instance.hasBuyHalfPrice()) {
      go("/payment/halfPricePaymentActivity", param = HalfPricePaymentNavigation)
    }
  }
