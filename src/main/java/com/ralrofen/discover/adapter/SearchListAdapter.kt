/*
 * Multi-type adapter for the search result list that maps each ListUserEntity to a view type by
 * its userId, and the provider registered for that type renders it. Fixed negative ids mark
 * synthetic rows such as upgrade banners, restore payment, no-data and expand-search entries.
 * Upgrade markers resolve at bind time from PaymentPlanManager's promo state, so the same entry
 * can render differently once a promo starts or ends.
 */
package com.ralrofen.discover.adapter

import androidx.lifecycle.LifecycleOwner
import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.manager.PaymentPlanManager
import com.ralrofen.libs.extend.boolean

class SearchListAdapter(
    lifecycleOwner: LifecycleOwner,
    restorePayment: (() -> Unit)? = null
) :
    BaseProviderMultiAdapter<ListUserEntity>() {

    /**
     * lifecycleOwner goes only to the three banner providers, and restorePayment only to
     * RestorePaymentProvider. The normal and photo-frame providers are built with hiddenTip =
     * true.
     */
    init {
        addItemProvider(SearchListNormalProvider(hiddenTip = true))
        addItemProvider(SearchListPhotoFrameProvider(hiddenTip = true))
        addItemProvider(SearchListUpgradeProvider(lifecycleOwner))
        addItemProvider(SearchListHalfPriceProvider(lifecycleOwner))
        addItemProvider(SearchListBigSaveProvider(lifecycleOwner))
        addItemProvider(SearchLessDataProvider())
        addItemProvider(SearchLessDataTipsProvider())
        addItemProvider(RestorePaymentProvider(restorePayment))
        addItemProvider(CertifiedVerifyIncomeProvider())
        addItemProvider(SearchExtEditProvider())
    }

    companion object {
        const val TYPE_NORMAL = 1

        //系统升级提示数据
        const val TYPE_UPGRADE = 2
        const val TYPE_EXT_EDIT = 10

        const val TYPE_RESTORE_PAYMENT = 13
        const val TYPE_LESS_DATA = 3
        const val TYPE_LESS_TIPS = 7

        //解锁半价的类型
        const val TYPE_PAYMENT_PLAN = 4
        const val TYPE_BLUR_ITEM = 5
        const val TYPE_BIG_SAVE = 6
        const val TYPE_PHOTO_FRAME = 8
        const val upgradeBannerStartIndex = 8
        const val upgradeBannerGap = 12
        const val upgradeUserIdMessage = "-10" //升级message数据id唯一标识
        const val upgradeUserIdFilter = "-11" //升级filter数据id唯一标识
        const val upgradeUserIdVideo = "-12" //升级video数据id唯一标识
        const val upgradeRestorePayment = "-13" //付费恢复
        const val searchExtEditUserId = "-14" // 扩大搜索编辑类型
        const val searchExtEditLittleUserId = "-15" // 扩大搜索编辑类型
        const val LessDataUserId = "-2" //无数据
        const val LessDataTipsUserId = "-7" //无数据提示
    }

    override fun getItemType(
        data: List<ListUserEntity>,
        position: Int
    ): Int {
        // Matching is by exact userId string; "-1" maps to view type -1.
        return when (data[position].userId) {
            "-1" -> {
                -1
            }
            upgradeUserIdFilter, upgradeUserIdMessage, upgradeUserIdVideo -> {
                // Order matters here: half price wins only while its promo runs and it has not
                // been bought, then an active big-save promo, else plain upgrade. For example,
                // half price running but already bought, with big-save running, gives
                // TYPE_BIG_SAVE.
                if (PaymentPlanManager.getInstance()
                        .isHalfPricePromoing() && !PaymentPlanManager.getInstance()
                        .hasBuyHalfPrice()
                ) {
                    TYPE_PAYMENT_PLAN
                } else if (PaymentPlanManager.getInstance()
                        .isBigSavePromoing()
                ) {
                    TYPE_BIG_SAVE
                } else {
                    TYPE_UPGRADE
                }

            }
            upgradeRestorePayment -> {
                TYPE_RESTORE_PAYMENT
            }
            searchExtEditUserId, searchExtEditLittleUserId -> {
                TYPE_EXT_EDIT
            }

            LessDataUserId -> {
                TYPE_LESS_DATA
            }
            LessDataTipsUserId -> {
                TYPE_LESS_TIPS
            }
            else -> {
                // Any other id is a real user: gold users get the photo-frame type only when the
                // need_member_photo_frame resource is true, otherwise TYPE_NORMAL.
                if (boolean(R.bool.need_member_photo_frame) && data[position].isGold) TYPE_PHOTO_FRAME else TYPE_NORMAL
            }
        }
    }

}
