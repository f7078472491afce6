/*
 * Stateless helpers in a companion object turn user data and the logged-in user's state into
 * display strings, photo lists, visibility decisions and comma-separated type-code lists. Most of
 * them read the current user from UserManager.instance, gender and disability labels from
 * TypeConfig.instance, and feature switches from boolean resources through boolean__4, so their
 * results change with login state and build configuration. The location helpers also read the
 * saved search filter, and registerIn1Day reads a saved timestamp. The only state kept here is a
 * lazily built map of placeholder drawables, which getShowPhotos uses.
 */
package com.ralrofen.common.util

import android.text.TextUtils
import com.ralrofen.common.R
import com.ralrofen.common.data.BrowseLocationType
import com.ralrofen.common.data.SearchFilterManager
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.config.TypeEntityList
import com.ralrofen.common.data.config.getMultiData
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.data.entity.UserHideAnalysisInfo
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.json.JsonUtil

class UserHelper {
    companion object {
        /**
         * Keys 0 to 9 map to ten private-album placeholder backgrounds. The map is built on first
         * use and reused after that.
         */
        private val localPrivateImageMap by lazy {
            hashMapOf(
                0 to R.drawable.private_background1,
                1 to R.drawable.private_background2,
                2 to R.drawable.private_background3,
                3 to R.drawable.private_background4,
                4 to R.drawable.private_background5,
                5 to R.drawable.private_background6,
                6 to R.drawable.private_background7,
                7 to R.drawable.private_background8,
                8 to R.drawable.private_background9,
                9 to R.drawable.private_background10
            )
        }

        /**
         * Checks whether the account was created less than one day before now, using milliseconds
         * throughout.
         */
        fun registerIn1Day(): Boolean {
            val createdTime = SharedPreferenceUtil["key_user_register_time_(user_id)", 0L]
            // A stored preference value of 0 means no saved time, so the user's created field is
            // used instead, in seconds times 1000. If both are 0, the difference is the whole
            // current epoch time, so the result is false.
            return System.currentTimeMillis() - (if (0L == createdTime) {
                (UserManager.instance.getUser()?.created ?: 0) * 1000
            } else {
                createdTime
            }) < DateUtils.ONE_DAY_TIME
        }

        /**
         * Builds "age, gender, address", for example "30, G, address". The gender part and its
         * separator are left out when the gender label lookup returns an empty string.
         */
        fun getAddress2Age2Gender(address: String, age: Int, genderKey: Int): String {
            val genderStr =
                TypeConfig.instance.getTypeGender().getValueByKey(genderKey, true)
            val sb = StringBuilder()
            sb.append(age)
            sb.append(", ")
            if (genderStr.isNotEmpty()) {
                sb.append(genderStr)
                sb.append(", ")
            }
            sb.append(address)
            return sb.toString()
        }

        /**
         * Builds "age, gender", or only the age when there is no gender label.
         */
        fun getAgeAndGender(age: Int, genderKey: Int): String {
            val genderValue =
                TypeConfig.instance.getTypeGender().getValueByKey(genderKey, true)
            val sb = StringBuilder()
            sb.append(age)
            if (genderValue.isNotEmpty()) {
                sb.append(", ")
                sb.append(genderValue)
            }
            return sb.toString()
        }

        /**
         * Builds "gender, age", or only the age when there is no gender label.
         */
        fun getGenderAndAge(genderKey: Int, age: Int): String {
            val sb = StringBuilder()
            val genderValue =
                TypeConfig.instance.getTypeGender().getValueByKey(genderKey, true)
            if (genderValue.isNotEmpty()) {
                sb.append(genderValue)
                sb.append(", ")
            }
            sb.append(age)
            return sb.toString()
        }

        /**
         * Builds "name, age, gender". The trailing gender part is dropped when the label is empty.
         */
        fun getAgeGenderName(name: String, age: Int, genderKey: Int): String {
            val genderStr =
                TypeConfig.instance.getTypeGender().getValueByKey(genderKey, true)
            val sb = StringBuilder()
            sb.append(name)
            sb.append(", ")
            sb.append(age)
            if (genderStr.isNotEmpty()) {
                sb.append(", ")
                sb.append(genderStr)
            }
            return sb.toString()
        }

        /**
         * Returns ", gender" with the leading separator, so the result can be appended after other
         * text. It returns "" when there is no label.
         */
        fun getGenderStr(genderKey: Int): String {
            val sb = StringBuilder()
            val genderStr =
                TypeConfig.instance.getTypeGender().getValueByKey(genderKey, true)
            if (genderStr.isNotEmpty()) {
                sb.append(", ")
                sb.append(genderStr)
            }
            return sb.toString()
        }

        /**
         * Builds "gender, location", or only the location when there is no gender label.
         */
        fun getGenderLocation(genderKey: Int, locationStr: String): String {
            val sb = java.lang.StringBuilder()
            val genderStr =
                TypeConfig.instance.getTypeGender().getValueByKey(genderKey, true)
            if (genderStr.isNotEmpty()) {
                sb.append(genderStr)
                sb.append(", ")
            }
            sb.append(locationStr)
            return sb.toString()
        }

        /**
         * Starts from the profile's dot-formatted address. It switches to the current address only
         * when all three hold: the search filter browses by current location, the current address
         * is not blank, and the user's hidden-current-location flag is 0.
         */
        fun getExtendLocation(userEntity: ListUserEntity): String? {
            var address: String? = userEntity.getLocation().toDotAddress()
            val curAddress = userEntity.getCurLocation()?.curAddress ?: ""
            if (BrowseLocationType.CURRENT_LOCATION == SearchFilterManager.instance.getSearchFilterEntity().locationType) {
                if (!curAddress.isNullOrBlank() && 0 == userEntity.getHiddenCurrentLocation()) {
                    address = curAddress
                }
            }
            return address
        }

        /**
         * Chooses between the full dot address and the same address without the country.
         */
        fun getLocation(userEntity: ListUserEntity): String {
            val region = userEntity.getLocation().getCountyStr()
            val userRegion = UserManager.instance.getUser()?.location?.getCountyStr()
            val dotAddress = userEntity.getLocation().toDotAddress()
            val dotAddressNotIncludeCountry =
                userEntity.getLocation().toDotAddressNotIncludeCountry()
            userEntity.getCurLocation()?.curAddress
            val locationType =
                SearchFilterManager.instance.getSearchFilterEntity().locationType
            // With ANYWHERE, the country is dropped only when the profile's region equals the
            // logged-in user's region. With any other filter type, it is dropped for REGION or
            // when the regions match.
            val showRegion =
                if (locationType == BrowseLocationType.ANYWHERE) region == userRegion
                else locationType == BrowseLocationType.REGION || region == userRegion
            return if (showRegion) dotAddressNotIncludeCountry else dotAddress
        }

        /**
         * When needTs is false, the input list is returned as is. Otherwise a new list is built
         * with the same isBinary flag and keys, and each value is passed through a regex
         * replacement over its decimal numbers.
         */
        fun optDistance(typeEntityList: TypeEntityList, needTs: Boolean = true): TypeEntityList {
            if (!needTs) {
                return typeEntityList
            }
            return TypeEntityList(
                typeEntityList.isBinary,
                typeEntityList.data.map {
                    TypeEntity(
                        it.key,
                        it.value.replace("([1-9]\\d*\\.?\\d*)|(0\\.\\d*[1-9])".toRegex()) { match ->
                            match.value
                        }
                    )
                })
        }

        /**
         * Builds a new list with the same isBinary flag, leaving out every entry whose value
         * equals the localized please_ask_me string.
         */
        fun removeAskMe(list: TypeEntityList): TypeEntityList {
            return TypeEntityList(
                list.isBinary,
                list.data.filter {
                    it.value != string(R.string.please_ask_me)
                })
        }

        /**
         * Decides whether a profile is hidden from the logged-in viewer. Typed entities answer
         * from their own isHideProfile flag. Any other object is converted to JSON and read back
         * as UserHideAnalysisInfo, and then its hidden code is checked.
         */
        fun userIsHideForMe(user: Any): Boolean {
            return when (user) {
                is UserEntity -> {
                    user.isHideProfile
                }

                is ListUserEntity -> {
                    user.isHideProfile
                }

                else -> {
                    try {
                        val userInfo = JsonUtil.fromJson(
                            JsonUtil.toJson(user),
                            UserHideAnalysisInfo::class.java
                        )

                        // The checks run in order and the first match returns true. hidden 1 means
                        // hidden from everyone. A nonzero hiddenGender equal to the viewer's
                        // gender hides the profile. hidden 3 hides it unless likedMe is 1. hidden
                        // 4 hides it unless likedMe is 1 or the viewer is gold. hidden 5 hides it
                        // unless the viewer shares a disability key.
                        return if (1 == userInfo.hidden) { // 针对所有人（包括自己）隐藏
                            true
                        } else if (0 != userInfo.hiddenGender && null != UserManager.instance.getUser() && UserManager.instance.getUser()!!.gender == userInfo.hiddenGender) {
                            // 针对某 gender 隐藏
                            true
                        } else if ((3 == userInfo.hidden && 1 != userInfo.likedMe) || (4 == userInfo.hidden && 1 != userInfo.likedMe && !(null != UserManager.instance.getUser() && UserManager.instance.getUser()!!.isGold))) {
                            // 非premium 仅like我的用户,对他人隐藏自己的信息
                            // 仅premium会员,对他人隐藏自己的信息
                            true
                        } else if (5 == userInfo.hidden && !isHideSameSTD(
                                UserManager.instance.getUser()?.disability ?: 0L,
                                userInfo.disability
                            )
                        ) {
                            // 对于非特定STD的人隐藏profile
                            true
                        } else false

                    } catch (e: Exception) {
                    }
                    // This is reached when serialization or parsing throws, or when the non-typed
                    // branch ends without returning, so such objects count as not hidden.
                    false
                }
            }
        }

        /**
         * Returns true when any key that TypeConfig derives from profileDisability has a bit in
         * common with otherDisability. The infix and binds tighter than the > comparison. For
         * example, other 6 and key 4 give 4 > 0, so the result is true.
         */
        private fun isHideSameSTD(otherDisability: Long, profileDisability: Long): Boolean {
            val keyList = TypeConfig.instance.typeDisability.getKeyListByKeySum(profileDisability)
            keyList.forEach {
                if (otherDisability and it.toLong() > 0) {
                    return true
                }
            }
            return false
        }

        /**
         * Returns false when no one is logged in, or when the logged-in user has either
         * show-like-only setting on. Otherwise it uses that user's isHideProfileForUser answer for
         * the given profile.
         */
        fun likeActionNeedUnHide(user: Any): Boolean {
            val loginUser = UserManager.instance.getUser() ?: return false

            if (!loginUser.isShowLikeOnly && !loginUser.isShowLikeAndPremium) {
                return loginUser.isHideProfileForUser(user)
            }
            return false
        }


        /**
         * Collects notification type codes in the order they are added. Groups guarded by boolean
         * resources are added only when those resources are true.
         */
        fun getNotificationTypes(): String {
            val types = arrayListOf<Int>().apply {
                add(9)
                add(10)
                add(11)
                add(14)
                add(13)
                add(18)
                add(17)
                add(19)
                add(20)
                add(27)
                add(22)
                add(31)
                add(30)
                add(38)
                if (boolean__4(R.bool.need_anonymous_chat_room)) {
                    add(25)
                    add(26)
                }
                if (boolean__4(R.bool.need_chat_room_topics)) {
                    add(32)
                }
                if (boolean__4(R.bool.has_companion_event)) {
                    add(37)
                    add(39)
                }
                add(36)
                if (boolean__4(R.bool.is_show_pet_photo)) {
                    add(33)
                    add(35)
                    add(34)
                }
                add(40)
                add(45)
                add(46)
                add(47)
            }

            // joinToString uses its default ", " separator, so the result looks like "9, 10, 11,
            // ...".
            return types.joinToString()
        }


        /**
         * Returns true in four cases. The first is an empty winkId. The second is winkId "22" when
         * the income-verify resource is on and income is below 23. The third is winkId "1" for a
         * verified user. The fourth is winkId "9" or "22" when the user's income is verified. For
         * example, "9" with verifiedIncome 1 gives true.
         */
        fun userWinkReChose(user: ListUserEntity, winkId: String): Boolean {
            if (winkId.isEmpty()
                || ((boolean__4(R.bool.wink_income_verify_message)
                        && user.income < 23)
                        && winkId == "22")
                || (winkId == "1" && user.verified == 1)
                || ((winkId == "9" || winkId == "22") && user.verifiedIncome == 1)
            ) {
                return true
            }
            return false
        }

        /**
         * Builds the photo strip in this order: public photos, luxury and pet albums when their
         * resources allow, custom albums, the private section, then extra placeholder tiles when
         * another user is being viewed.
         */
        fun getShowPhotos(user: UserEntity): ArrayList<PhotoEntity> {
            val showPhotoEntities = arrayListOf<PhotoEntity>()
            if (user.photos.size > 0) {
                showPhotoEntities.addAll(user.photos)
            }
            if (boolean__4(R.bool.is_show_luxury_photo)) {
                showPhotoEntities.addAll(user.luxuryAlbum)
            }
            if (boolean__4(R.bool.is_show_pet_photo)) {
                showPhotoEntities.addAll(user.petAlbum)
            }
            if (boolean__4(R.bool.has_custom_album) && user.privateAlbumStatus == 1) {
                addCustomPhoto(user, showPhotoEntities)
            }
            // When the private photos themselves are missing but a count exists, one locked
            // placeholder is added per counted photo.
            if (user.privateAlbum.isEmpty() && user.privateAlbumCnt > 0) {
                for (i in 0 until user.privateAlbumCnt) {
                    val localImage =
                        if (i >= localPrivateImageMap.size) {
                            // Cycle through the local placeholder backgrounds
                            var privateBgIndex = i - localPrivateImageMap.size
                            // Indexes past the map size are reduced by the map size while they
                            // stay above it. For example, i = 12 gives 2, which is
                            // private_background3. A key missing from the map falls back to the
                            // first background.
                            while (privateBgIndex > localPrivateImageMap.size) {
                                privateBgIndex = privateBgIndex.minus(localPrivateImageMap.size)
                            }
                            localPrivateImageMap[privateBgIndex]
                        } else {
                            localPrivateImageMap[i]
                        }
                    val photoEntity = PhotoEntity()
                    photoEntity.status = 1
                    photoEntity.type = 1002
                    photoEntity.localImage = localImage ?: R.drawable.private_background1
                    showPhotoEntities.add(photoEntity)
                }
            } else {
                showPhotoEntities.addAll(user.privateAlbum)
                if (boolean__4(R.bool.has_custom_album) && user.privateAlbumStatus != 1) {
                    addCustomPhoto(user, showPhotoEntities)
                }
            }

            // Both flags start true only for a user with no private photos. They are used only
            // when the viewed user is not the logged-in user.
            var showPrivateBgAlbum = 0 == user.privateAlbumCnt
            var showPrivateBgPhoto = 0 == user.privateAlbumCnt
            if (UserManager.instance.getUser()?.userId != user.userId) {
                // A gold viewer never gets the album tile. The photo tile appears only when the
                // viewed user has no private photos and at most 3 public plus luxury photos.
                if (UserManager.instance.getUser()?.isGold == true) {
                    showPrivateBgPhoto = user.privateAlbumCnt <= 0 && getUserPublicAndLuxuryCount(user) <= 3
                    showPrivateBgAlbum = false
                } else {
                    // A non-gold viewer sees tiles only when privateAlbumCnt is exactly 0. For
                    // example, 2 public photos give both the photo tile (2 <= 3) and the album
                    // tile (2 > 0). With any other count, both flags stay false.
                    if (user.privateAlbumCnt == 0) {
                        showPrivateBgPhoto = getUserPublicAndLuxuryCount(user) <= 3
                        showPrivateBgAlbum = getUserPublicAndLuxuryCount(user) > 0
                    }
                }

                if (showPrivateBgPhoto) {
                    val photoEntity = PhotoEntity()
                    photoEntity.type = 1005
                    photoEntity.localImage = R.drawable.bg_def_private_1
                    showPhotoEntities.add(photoEntity)
                }
                if (showPrivateBgAlbum) {
                    val photoEntity = PhotoEntity()
                    photoEntity.type = 1004
                    photoEntity.localImage = R.drawable.bg_def_private_1
                    showPhotoEntities.add(photoEntity)
                }
            }
            return showPhotoEntities
        }

        /**
         * Appends the photos of each custom album in album order. Nothing is added when there are
         * no custom albums.
         */
        private fun addCustomPhoto(
            user: UserEntity,
            showPhotoEntities: MutableList<PhotoEntity>
        ) {
            if (user.customAlbum.isNotEmpty()) {
                user.customAlbum.forEach { customAlbumEntity ->
                    showPhotoEntities.addAll(customAlbumEntity.photos)
                }
            }
        }

        /**
         * Counts public photos, plus luxury photos only when the luxury-photo resource is on,
         * matching what getShowPhotos added.
         */
        private fun getUserPublicAndLuxuryCount(user: UserEntity): Int {
            var cnt = user.photos.size
            if (boolean__4(R.bool.is_show_luxury_photo)) {
                cnt += user.luxuryAlbum.size
            }
            return cnt
        }

        /**
         * Builds string fields describing the logged-in user. Any member value above 0 counts as
         * Premium. With no user logged in, the name is empty, the gender lookup uses key -1 and
         * the interpolated userId prints as null.
         */
        fun getLiveSupportUserMap(): HashMap<String, String> {
            val memberStr =
                if ((UserManager.instance.getUser()?.member ?: 0) > 0) "Premium" else "Standard"


            val userId = UserManager.instance.getUser()?.userId
            val userName = UserManager.instance.getUser()?.username ?: ""
            return hashMapOf<String, String>().apply {
                // The username is HTML-encoded before it is placed inside the anchor markup, so
                // characters such as < or & cannot break the tag.
                val info =
                    "<a href=\"https://www.datingsite.example/censor/profile?userId=$userId\">${TextUtils.htmlEncode(userName)}</a>"
                put("first_name", info)
                put("membership", memberStr)
                put(
                    "gender",
                    TypeConfig.instance.getTypeGender()
                        .getValueByKey(UserManager.instance.getUser()?.gender ?: -1)
                )
                put("device", "Android")
                put("source_site", string(R.string.source_site_name))
            }
        }

        /**
         * Keeps the abbreviated disability labels that match the key, in the order of the config
         * data rather than the order returned by the lookup, and passes them to getMultiData for
         * joining.
         */
        fun getLivingWithValue(disabilityKey: Long): String {
            val dis = TypeConfig.instance.typeDisabilityAbbr.getValueListByKey(disabilityKey)
            val result = ArrayList<String>()
            TypeConfig.instance.typeDisabilityAbbr.data.forEach { entity ->
                var contain = false
                dis.forEach {
                    if (it == entity.value) {
                        contain = true
                    }
                }
                if (contain) {
                    result.add(entity.value)
                }
            }
            return getMultiData(result.toList())
        }

        /**
         * Timeline code used for luxury entries, returned as a one-item list string.
         */
        fun getTimelineLuxuryTypes(): String {
            return "30"
        }

        /**
         * Builds the timeline type codes for a profile page as a ", "-joined string. Optional
         * codes are inserted only when their boolean resources are true, and the fixed codes keep
         * their listed order.
         */
        fun getProfileTimelineTypes(): String {
            val list = arrayListOf<String>().apply {
                add("2")
                add("3")
                add("4")
                add("5")
                add("6")
                add("7")
                add("9")
                add("12")
                add("28")
                add("15")
                add("10")
                add("25")
                add("20")
                if (boolean__4(R.bool.has_business_info)) {
                    add("16")
                }
                if (boolean__4(R.bool.has_body_shape_info)) {
                    add("17")
                }
                if (boolean__4(R.bool.has_quality_single)) {
                    add("41")
                }
                if (boolean__4(R.bool.app_need_verify_income)) {
                    add("27")
                }
                if (boolean__4(R.bool.has_moment_poll)) {
                    add("31")
                }
                add("35")
                add("23")
            }
            return list.joinToString()
        }

        /**
         * Builds the general timeline type list. The whole profile-info group depends on
         * is_show_info_to_moment, so with it off, only the optional 41, 27 and 31 and the fixed
         * ending "5, 2, 7, 20" remain.
         */
        fun getTimelineTypes(): String {
            val list = arrayListOf<String>().apply {
                if (boolean__4(R.bool.is_show_info_to_moment)) {
                    add("3")
                    add("4")
                    add("6")
                    add("9")
                    add("12")
                    add("28")
                    add("10")
                    add("15")
                    add("25")
                    if (boolean__4(R.bool.has_business_info)) {
                        add("16")
                    }
                    if (boolean__4(R.bool.has_body_shape_info)) {
                        add("17")
                    }
                    add("35")
                    add("23")
                }

                if (boolean__4(R.bool.has_quality_single)) {
                    add("41")
                }
                if (boolean__4(R.bool.app_need_verify_income)) {
                    add("27")
                }

                if (boolean__4(R.bool.has_moment_poll)) {
                    add("31")
                }
                add("5")
                add("2")
                add("7")
                add("20")
            }
            return list.joinToString()
        }
    }
}
