/*
 * Holds the profile user and maps each list item, a type tag string, to a RecyclerView view type
 * for the providers registered on this adapter. Setting userEntity runs initAdapterData, an open
 * hook that is empty here, and providers read the user back through user. getItemType folds
 * several tags into one shared view type so that a single provider can render a family of
 * sections. The tag itself stays in the data for that provider to branch on.
 */
package com.ralrofen.profile.adapter

import com.chad.library.adapter.base.BaseProviderMultiAdapter
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.data.entity.VitaeWorkEntity

open class UserProfileBaseAdapter : BaseProviderMultiAdapter<Any>() {
    var isFromRequest: Boolean = false

    /**
     * Every assignment, including null or the same object, stores the field first and then runs
     * initAdapterData, so the hook sees the new value.
     */
    var userEntity : UserEntity ? = null

        set(value) {
            field = value
            initAdapterData()
        }
    var vitaeWorkList = mutableListOf<VitaeWorkEntity>()


    /**
     * Items that are not a String map to TYPE_UN_KNOW, view type 0.
     */
    override fun getItemType(data: List<Any>, position: Int): Int {
        val item = data[position]

        return if (item is String) {
            when {
                item == TYPE_FRIENDLY_JOKE -> {
                    TYPE_FRIENDLY_JOKE.toInt()
                }

                // All of these share TYPE_ABOUT_ME's type 7, so UserProfileAboutMeProvider renders
                // them and tells them apart by the tag; for example, TYPE_WISH_GOAL "31" returns
                // 7.
                item == TYPE_EXPERIENCE_CONDITION ||
                        item == TYPE_ABOUT_ME ||
                        item == TYPE_ABOUT_MATCH ||
                        item == TYPE_MY_FAVORITE_IS||
                        item == TYPE_QUOTE ||
                        item == TYPE_RECOMMEND_COMMUNITY ||
                        item == TYPE_WISH_GOAL
                -> {
                    TYPE_ABOUT_ME.toInt()
                }

                item == TYPE_MY_PERSONALITY -> {
                    TYPE_MY_PERSONALITY.toInt()
                }

                // Favorite music shares the hobbies view type 6.
                item == TYPE_USER_HOBBIES_INFO || item == TYPE_MY_FAVORITE_MUSIC -> {
                    TYPE_USER_HOBBIES_INFO.toInt()
                }
                // Specific questions share the fun-questions view type 11.
                item == TYPE_FUN_QUESTIONS || item == TYPE_SPECIFIC_QUESTIONS  -> {
                    TYPE_FUN_QUESTIONS.toInt()
                }

                item == TYPE_BUSINESS_STORY -> {
                    TYPE_BUSINESS_STORY.toInt()
                }
                item == TYPE_BODY_SHAPE_STORY -> {
                    TYPE_BODY_SHAPE_STORY.toInt()
                }
                // The four list tags, 33 to 36, all return 33.
                item == TYPE_BASIC_LIST ||
                        item == TYPE_MORE_INFORMATION_LIST||
                        item == TYPE_LIFESTYLE_LIST||
                        item == TYPE_PREFERENCES_LIST -> {
                    TYPE_BASIC_LIST.toInt()
                }

                item== TYPE_PRIVATE_NOTE -> {
                    TYPE_PRIVATE_NOTE.toInt()
                }

                item == TYPE_SOCIAL_MEDIA_BADGES -> {
                    TYPE_SOCIAL_MEDIA_BADGES.toInt()
                }

                else -> {
                    // Any other tag becomes its own number, so TYPE_VIDEOS "13" returns 13; a
                    // string that is not a decimal integer makes toInt throw
                    // NumberFormatException.
                    item.toInt()
                }
            }


        } else {
            TYPE_UN_KNOW.toInt()
        }
    }

    /**
     * Tags are decimal strings, so they can sit in the item list and also convert to int view
     * types through toInt.
     */
    companion object {
        const val TYPE_UN_KNOW = "0"
        const val TYPE_TOP_SPACE = "1"
        const val TYPE_IDENTITY = "2"
        const val TYPE_STATE = "3"
        const val TYPE_BASIC_INFO = "4"
        const val TYPE_MOMENTS_BLOGS = "5"
        const val TYPE_USER_HOBBIES_INFO = "6"
        const val TYPE_ABOUT_ME = "7"
        const val TYPE_ABOUT_MATCH = "8"
        const val TYPE_FIRST_DATE = "9"
        const val TYPE_USER_PREFERENCES_INFO = "10"
        const val TYPE_FUN_QUESTIONS = "11"
        const val TYPE_INS_PHOTOS = "12"
        const val TYPE_VIDEOS = "13"
        const val TYPE_POST_COMMENT = "14"
        const val TYPE_SHARE_PRIVATE_ALBUM = "15"

        const val TYPE_EXPERIENCE_CONDITION = "16"
        const val TYPE_MY_PERSONALITY = "17"
        const val TYPE_MY_FAVORITE_MUSIC = "18"
        const val TYPE_BUSINESS_STORY = "19"
        const val TYPE_BODY_SHAPE_STORY = "20"
        const val TYPE_SPECIFIC_QUESTIONS = "21"
        const val TYPE_CAREER_STORY = "22"
        const val TYPE_FRIENDLY_JOKE = "23"
        const val TYPE_VOLUNTEER_WORK = "24"
        const val  TYPE_MY_FAVORITE_IS = "25"
        const val TYPE_HELP_CENTER = "26"
        const val TYPE_FAVORITE_THINGS = "27"
        const val TYPE_PHOTO_SECTION = "28"
        const val TYPE_QUOTE = "29"
        const val TYPE_RECOMMEND_COMMUNITY = "30"
        const val TYPE_WISH_GOAL = "31"
        const val TYPE_PERSON_POSTS = "32"
        const val TYPE_BASIC_LIST = "33"
        const val TYPE_MORE_INFORMATION_LIST = "34"

        const val TYPE_LIFESTYLE_LIST = "35"
        const val TYPE_PREFERENCES_LIST = "36"

        const val TYPE_PRIVATE_NOTE = "37"

        const val TYPE_CUSTOM_ALBUM_PHOTO_SECTION = "38"

        const val TYPE_SOCIAL_MEDIA_BADGES = "39"

        const val TYPE_SPOTIFY_MUSIC = "40"
    }


   /**
    * Never null: while userEntity is null, each read builds a new default UserEntity, so changes
    * made to it are not kept.
    */
   val user: UserEntity get() = userEntity ?: UserEntity()

    /**
     * Called from the userEntity setter after each assignment; the base version does nothing.
     */
    open fun initAdapterData(){}
}
