package com.ralrofen.user.view

import android.content.Context
import android.util.AttributeSet
import com.ralrofen.user.adapter.MeUpgradeBannerAdapter
import com.ralrofen.user.model.MeUpgradeBannerBean
import com.youth.banner.Banner

/**
 * The Me tab's upgrade carousel.
 */
class MeUpgradeBanner @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : Banner<MeUpgradeBannerBean, MeUpgradeBannerAdapter>(context, attrs, defStyleAttr)
