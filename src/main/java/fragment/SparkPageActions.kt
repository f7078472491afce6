package fragment

import com.alibaba.android.arouter.facade.Postcard
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.manager.PageManger
import com.ralrofen.libs.utils.json.JsonUtil

/*
 * Navigation used by the spark pages (card page, waiting page).
 */

/** Fills the chat page's extras for a chat with [user], opened from spark. */
internal fun Postcard.goChat(user: ListUserEntity) {
    withString("chat_user_item_data_key", JsonUtil.toJson(user))
    withString("chat_user_open_from", "Spark")
}

/** Where the waiting page's button leads: premium members go on to their conversations. */
internal object ActivityStack {
    fun goSubscription(from: String) {
        AnalysisHelper.logEvent("Spark_Message_Now", mapOf("from" to from))
        PageManger.getInstance().mainPage.value = "/message/messageTab"
        PageManger.getInstance().subPage.value = "/message/conversation"
    }
}

/** Analytics sources of the spark pages. */
internal object PaymentFrom {
    const val SPARK_END_TIMER = "Spark_End_Timer"
}
