package com.ralrofen.user.model

/**
 * One page of the Me tab's upgrade carousel. type: 1 = who liked me, 2 = who visited me,
 * 3 = a premium feature (title and content), 4 = the half-price promo. bannerType names the
 * payment page's banner to open.
 */
class MeUpgradeBannerBean {
    var title: String = ""
    var content: String = ""
    var bannerType: String = ""
    var type: Int = 3
}
