package com.ralrofen.common.helper

import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.net.Host

/**
 * The premium winks the app knows without the server's list, and where their images and Lottie
 * files are served (Host.API_URL + "premiumWink/<name>.png|.json").
 */
object PremiumWinkLottieHelper {

    private val LOCAL = listOf(
        "1" to "rose", "2" to "heart", "3" to "gift", "4" to "champagne", "5" to "fireworks",
        "6" to "teddyBear", "7" to "diamond", "8" to "kiss", "9" to "cupid", "10" to "greeting",
        "11" to "kissMe", "12" to "hug"
    )

    /** Winks whose animation is resized to its own bounds when played: id -> name. */
    fun needAdjustWinkRoundMap(): Map<String, String> = mapOf("10" to "greeting", "11" to "kissMe", "12" to "hug")

    fun getLocalPremiumWinkLottieList(): List<PremiumWinkIconEntity> = convertLottieUrl(
        LOCAL.map { (id, name) -> PremiumWinkIconEntity(id, name, "", name) }
    )

    /** Fills in the image and animation addresses the server list may leave out. */
    fun convertLottieUrl(list: List<PremiumWinkIconEntity>): List<PremiumWinkIconEntity> = list.map {
        it.copy(
            url = it.url.ifEmpty { "${Host.API_URL}premiumWink/${it.name}.png" },
            lottieUrl = it.lottieUrl.ifEmpty { "${Host.API_URL}premiumWink/${it.name}.json" },
            displayName = it.displayName.ifEmpty { it.name }
        )
    }

    /** The known premium wink a chat message names, by id or name. */
    fun getPremiumWinkEntityFromXInfo(name: String, id: String): PremiumWinkIconEntity? {
        val all = if (TypeConfig.getInstance().premiumWink.isEmpty()) getLocalPremiumWinkLottieList()
        else convertLottieUrl(TypeConfig.getInstance().premiumWink)
        return all.firstOrNull { it.id == id } ?: all.firstOrNull { it.name == name }
    }
}
