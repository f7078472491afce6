/*
 * Maps numeric app center jump types to navigation actions and keeps the catalog of tiles that
 * carry those jump types. Each AppCenterEntity in localCenterList has a jumpType that is also a
 * key of appCenterActions, so a tile's behavior is found by looking up its number there. Most
 * actions open a route through go and pass extras in its builder. Others first check the user's
 * gold or verification state, a boolean resource or the current activity, then pick a page,
 * goUpgrade or a dialog. Both maps and the list are companion properties built once, while the
 * singleton holds myAppList and the blog contest fields.
 */
package com.ralrofen.common.manager

import com.ralrofen.common.R
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.config.TypeEntity
import com.ralrofen.common.data.entity.AppCenterEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goUpgrade
import com.ralrofen.common.util.DateUtils
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.ActivityStackManager
import com.ralrofen.libs.extend.boolean
import com.ralrofen.libs.extend.string

/**
 * The private constructor leaves the companion's lazy instance as the only place an
 * AppCenterManager is created, so myAppList and the blog contest fields exist once per process.
 */
class AppCenterManager private constructor(){

    /**
     * Companion properties and the init block run in the order they are written, so sortMap and
     * appCenterActions already exist when the init block builds localCenterList.
     */
    companion object {
        /**
         * Jump type of the drift bottle tile, and the key of its action in appCenterActions.
         */
        const val APP_CENTER_DRIFT_BOTTLE = 31

        /**
         * by lazy uses synchronized initialization by default, so concurrent first reads still
         * create a single instance.
         */
        val instance:AppCenterManager by lazy { AppCenterManager() }

        /**
         * The instance property's getter already has the JVM name getInstance, so this function
         * needs a different JVM name to avoid a clashing signature. Java callers use instanceOf()
         * on the companion, while Kotlin callers still write getInstance().
         */
        @JvmName("instanceOf")
        fun getInstance(): AppCenterManager = instance

        /**
         * Keys are sort option ids. get returns null for any id other than 1 or 2, so callers must
         * handle a missing label.
         */
        val sortMap: Map<Int, String> = mapOf(
            1 to "Newest",
            2 to "Most Popular"
        )

    /**
     * Keyed by AppCenterEntity.jumpType. get returns null for a number without an entry, so a
     * jumpType added to the list but not here would have nothing to run. mapOf keeps insertion
     * order, and when a key repeats, the later lambda replaces the earlier one. Inline lambdas
     * read user state when they are invoked, not when the map is built.
     */
    val appCenterActions: Map<Int, () -> Unit> = mapOf(
        8 to appCenterAction1,
        24 to appCenterAction2,
        15 to appCenterAction3,
        47 to {
            // bird game
            if (ActivityStackManager.instance.getActiveActivity() != null) {
                // Logging and navigation both sit inside the active-activity check, so with no
                // active activity the tap does nothing and no event is recorded.
                AnalysisHelper.logEvent("Clumsy_Bird_Game_Click")
                // The extras give the web page its URL and title, turn on the bird tips and mark
                // the page as needing login.
                go("/setting/bird_web_page") {
                    withString("web_url", "https://static.app-site.example/v-path/202307310001/common-de4/app-center/clumsy-bird/index.html")
                    withString("web_title", "CLUMSY BIRD")
                    withBoolean("web_show_bird_tips", true)
                    withBoolean("need_login",true)
                }
            }
        },
        17 to {go("/tabAppCenter/my_career_stories") {
            // getUser() may return null, and the safe call then passes a null user id as the
            // extra.
            withString("profile_user_id", UserManager.instance.getUser()?.userId)
        }},
        6 to appCenterAction6,
        11 to {
            go("/tabAppCenter/friendly_jokes")
        },
        3 to appCenterAction8,
        12 to appCenterAction9,
        13 to appCenterAction10,
        5 to appCenterAction11,
        21 to appCenterAction12,
        22 to {
            //experience
            go("/tabAppCenter/my_experience")
        },
        23 to appCenterAction14,
        26 to {
            // Reverse Matches
            if (UserManager.instance.getUser()?.isGold == true) {
                // isGold must be exactly true. A missing user or a null isGold counts as not gold
                // and falls through to the upgrade page.
                go("/discover/reverseMatches")
            } else {
                // openFrom tags the upgrade page with where it was opened from, here the reverse
                // match tile.
                goUpgrade(
                    openFrom = "APP_CENTER_REVERSE_MATCH"
                )
            }
        },
        20 to appCenterAction16,
        25 to appCenterAction17,
        30 to {
            // fun questions
            go("/user/funQuestion") {
                // The !! requires a logged-in user: with no user, this throws NullPointerException
                // inside the action. HAS_QUESTION is true only when the stored question text has
                // at least one character, so an empty question gives false.
                withBoolean("HAS_QUESTION", UserManager.instance.getUser()!!.question.question.isNotEmpty())
            }
        },
        APP_CENTER_DRIFT_BOTTLE to appCenterAction19,
        29 to {
            go("/tabAppCenter/innovation_idea_guide")
        },
        32 to {
            // Branch order sets priority: gold users go straight to chat, then every user when
            // free_live_support is true, and only the remaining users are checked against their
            // expiry date.
            if (UserManager.instance.getUser()?.isGold == true) {
                // This gold event name is logged in every branch that opens the chat page,
                // including the non-gold ones below, so it counts every chat opened from this
                // tile.
                AnalysisHelper.logEvent("live_support_play_app_center_gold_click")
                go("/liveChat/chatPage")
            } else if (boolean(R.bool.free_live_support)) {
                // The resource is read on each tap, so a build with this flag set to true opens
                // chat for every user.
                AnalysisHelper.logEvent("live_support_play_app_center_gold_click")
                go("/liveChat/chatPage")
            } else {
                // A missing user or expiredDate becomes 0L before the check. For example, a
                // non-gold user with the flag false, for whom isTimestampWeekOld returns true,
                // logs the guest event and gets the upgrade page or a dialog. If it returns false,
                // that user reaches chat as a gold user would.
                if (DateUtils.isTimestampWeekOld(UserManager.instance.getUser()?.expiredDate ?: 0L)) {
                    AnalysisHelper.logEvent("live_support_play_app_center_guest_click")
                    // With no current activity there is nothing to host a dialog, so the upgrade
                    // page opens instead.
                    if (ActivityStackManager.instance.currentActivity() == null) {
                        goUpgrade(openFrom = "open_from_app_center")
                    } else {
                        // currentActivity() is read a second time here, and the !! relies on it
                        // still being non-null after the check above.
                        CustomAlertDialog.showLiveSupportDialog(ActivityStackManager.instance.currentActivity()!!)
                            .show()
                    }
                } else {
                    AnalysisHelper.logEvent("live_support_play_app_center_gold_click")
                    go("/liveChat/chatPage")
                }
            }
        },
        27 to appCenterAction22,
        28 to appCenterAction23,
        36 to appCenterAction24,
        34 to {
            go("/setting/customizedWink")
        },
        35 to {
            go("/tabAppCenter/std_story")
        },
        38 to {
            go("/tabAppCenter/std_inspirational_story")
        },
        9 to {go("/main/mainTab")
            // Opens the main tab first, then writes the app center path to mainPage and the events
            // sub page path to subPage on the shared PageManger. Keys 43 and 39 repeat this
            // pattern with other sub pages.
            PageManger.instance.mainPage.value = "/tabAppCenter/appCenter"
            PageManger.instance.subPage.value = "/tabAppCenter/subEventPath"},
        43 to {go("/main/mainTab")
            // Same pattern as key 9, with the moment tab as the sub page.
            PageManger.instance.mainPage.value = "/tabAppCenter/appCenter"
            PageManger.instance.subPage.value = "/moment/momentTab"},
        44 to {go("/moment/tiktokVideo")},
        39 to {go("/main/mainTab")
            // No tile in localCenterList uses jumpType 39, so this action is not tied to any
            // catalog entry.
            PageManger.instance.mainPage.value = "/tabAppCenter/appCenter"
            PageManger.instance.subPage.value = "/moment/companionList"},
        49 to {
            // The current time is stored on every tap, before and regardless of which page opens,
            // and it overwrites the previous value.
            SharedPreferenceUtil.put("KEY_CURRENT_TIME", System.currentTimeMillis())

            // The answered flag is read under one fixed key string with false as the default. The
            // intro page opens until true is stored under exactly that key, and the result page
            // opens after that.
            if (SharedPreferenceUtil.get("KEY_IS_ANSWER_BISEXUAL(user_id)", false)) {
                go("/user/BisexualTendencyResult")
            } else {
                go("/user/BisexualTendency")
            }
        },
        41 to { 
            go("/tabAppCenter/lifeWishList")
        },
        19 to {
            go("/tabAppCenter/quotes_list")
        },
        50 to {
            go("/tabAppCenter/recommend_community")
        },
        51 to {
            go("/blog/help_fund")
        },
        53 to {
            go("/setting/set_auto_message")
        },
        56 to {
            // Another pair with key 56 appears further down. mapOf keeps the later one, which
            // opens this same route.
            go("/tabAppCenter/showOffYourPics")
        },
        45 to {
            // Same route as key 63, but with photo_type set to 12. Key 63 passes no extras.
            go("/user/managePhoto") {
                withInt("photo_type", 12)
            }
        },
        56 to { go("/tabAppCenter/showOffYourPics") },
        42 to {
            // millionaire test
            AnalysisHelper.logEvent("AppCenter_Mi_OpenButton_Click")
            // Keys 42 and 46 share this route and differ only in test_type, 1 here and 2 for key
            // 46, and in the event names they log.
            go("/tabAppCenter/millionaire_test") {
                withInt("test_type", 1)
            }
        },
        46 to {
            // billionaire test
            AnalysisHelper.logEvent("AppCenter_Bi_AddButton_Click")
            go("/tabAppCenter/millionaire_test") {
                withInt("test_type", 2)
            }
        },
        58 to {
            // Verified takes precedence over pending, so a user with both flags true opens the
            // page. A null user fails both checks and reaches the last branch.
            if (UserManager.instance.getUser()?.isVerified == true) {
                go("/tabAppCenter/angleFund")
            } else if (UserManager.instance.getUser()?.isVerifyPhotoPending == true) {
                // Both dialog branches need a current activity, and the !! throws if there is none
                // when this tile is tapped.
                CustomAlertDialog.getPendingStateDialog(
                    ActivityStackManager.instance.currentActivity()!!
                ).show()
            } else {
                // The verify route in rightAction runs only when the right button is tapped, not
                // when the dialog is shown.
                CustomAlertDialog(
                    ActivityStackManager.instance.currentActivity()!!,
                    title = string(R.string.label_angle_verify_title),
                    content = string(R.string.label_angle_verify_content),
                    rightText = string(R.string.verify_now),
                    rightBtnColor = R.color.text_theme,
                    rightAction = {
                        go("/user/verifyIdByRecordGuide")
                    }
                ).show()
            }
        },
        63 to { go("/user/managePhoto") {  } },
        16 to {
            go("/tabAppCenter/socialMediaBadges")
        },
        64 to {
            // The click is logged before navigation starts.
            AnalysisHelper.logEvent("appCenter_matchOrNot_click")
            go("/tabAppCenter/matchOrNotImage")
        },
        55 to {
            go("/user/editProfile") { withBoolean("key_choose_music", true) }
        }
    )

        /**
         * Declared without an initializer because the init block below assigns it. As a var
         * holding a MutableList, both the reference and its contents can be changed by other code.
         */
        var localCenterList:MutableList<AppCenterEntity>

        /**
         * Titles and contents are looked up through string() when this block runs, not each time
         * the list is read. Every jumpType here is also a key of appCenterActions, so a new tile
         * needs its action added there too. Entries that omit isVip or isHidden, like jumpType 5,
         * take the constructor defaults.
         */
        init {
            // Entries 8 and 56 use the same content and icon; 56 is titled for show off your pics.
            // Live support's isVip is the inverse of free_live_support, which matches the free
            // branch of action 32.
            localCenterList = mutableListOf(
                AppCenterEntity(
                    string(R.string.app_center_moment_title),
                    string(R.string.app_center_moment_content),
                    isShowArrow = false,
                    jumpType = 43,
                    iconResId = R.drawable.app_center_moments
                ),
                AppCenterEntity(
                    string(R.string.app_center_moment_videos_title),
                    string(R.string.app_center_moment_videos_content),
                    isShowArrow = false,
                    jumpType = 44,
                    iconResId = R.drawable.app_center_moments
                ),
                AppCenterEntity(
                    string(R.string.app_center_wedding_title),
                    string(R.string.app_center_wedding_content),
                    isShowArrow = false,
                    jumpType = 24,
                    iconResId = R.drawable.app_center_wedding
                ),
                AppCenterEntity(
                    string(R.string.app_center_game_title),
                    string(R.string.app_center_game_content),
                    isShowArrow = false,
                    jumpType = 15,
                    iconResId = R.drawable.app_center_game
                ),
                AppCenterEntity(
                    string(R.string.app_center_bird_title),
                    string(R.string.app_center_bird_content),
                    isShowArrow = false,
                    jumpType = 47,
                    iconResId = R.drawable.app_center_bird
                ),
                AppCenterEntity(
                    string(R.string.app_center_member_luxuries_title),
                    string(R.string.app_center_member_luxuries_content),
                    isShowArrow = false,
                    jumpType = 8,
                    iconResId = R.drawable.app_center_icon_luxuries
                ),
                AppCenterEntity(
                    string(R.string.label_show_off_your_pics_title),
                    string(R.string.app_center_member_luxuries_content),
                    isShowArrow = false,
                    jumpType = 56,
                    iconResId = R.drawable.app_center_icon_luxuries
                ),
                AppCenterEntity(
                    string(R.string.label_my_career_stories),
                    string(R.string.label_add_story_hint),
                    isShowArrow = false,
                    jumpType = 17,
                    iconResId = R.drawable.app_center_career_story
                ),
                AppCenterEntity(
                    string(R.string.app_center_chatroom_title),
                    string(R.string.app_center_chatroom_content),
                    isShowArrow = true,
                    jumpType = 6,
                    iconResId = R.drawable.app_center_chatroom
                ),
                AppCenterEntity(
                    string(R.string.app_center_friendly_jokes),
                    string(R.string.app_center_friendly_jokes_hint),
                    isShowArrow = false,
                    jumpType = 11,
                    iconResId = R.drawable.app_center_jokes
                ),
                AppCenterEntity(
                    string(R.string.edit_profile_business_story),
                    string(R.string.app_center_business_content),
                    isShowArrow = false,
                    jumpType = 12,
                    iconResId = R.drawable.app_center_succeed
                ),
                AppCenterEntity(
                    string(R.string.app_center_shape_title),
                    string(R.string.app_center_shape_content),
                    isShowArrow = false,
                    jumpType = 13,
                    iconResId = R.drawable.app_center_body
                ),
                AppCenterEntity(
                    string(R.string.app_center_safeguarder_title),
                    string(R.string.app_center_safeguarder_content),
                    isShowArrow = false,
                    jumpType = 5
                ),
                AppCenterEntity(
                    string(R.string.app_center_blog_title),
                    string(R.string.app_center_blog_contents),
                    isShowArrow = true,
                    jumpType = 21,
                    iconResId = R.drawable.app_center_blogs
                ),
                AppCenterEntity(
                    string(R.string.app_center_condition_title),
                    string(R.string.app_center_condition_content),
                    isShowArrow = false,
                    jumpType = 22,
                    iconResId = R.drawable.app_center_experience
                ),
                AppCenterEntity(
                    string(R.string.app_center_topic_chatroom_title),
                    string(R.string.app_center_topic_chatroom_content),
                    isShowArrow = true,
                    jumpType = 23,
                    iconResId = R.drawable.app_center_topic_chatroom
                ),
                AppCenterEntity(
                    string(R.string.app_center_reverse_match_title),
                    string(R.string.app_center_reverse_match_content),
                    isShowArrow = false,
                    jumpType = 26,
                    isVip = true,
                    iconResId = R.drawable.app_center_match
                ),
                AppCenterEntity(
                    string(R.string.label_std_q_a),
                    string(R.string.label_std_q_a_tip),
                    isShowArrow = false,
                    jumpType = 20,
                    iconResId = R.drawable.app_center_std_qa
                ),
                AppCenterEntity(
                    string(R.string.app_center_first_idea),
                    string(R.string.app_center_first_idea_content),
                    isShowArrow = false,
                    jumpType = 25,
                    iconResId = R.drawable.app_center_first_date_ideas
                ),
                AppCenterEntity(
                    string(R.string.app_center_dating_advice),
                    string(R.string.app_center_dating_advice_content),
                    isShowArrow = false,
                    jumpType = 27,
                    iconResId = R.drawable.app_center_advice
                ),
                AppCenterEntity(
                    string(R.string.app_center_fun_question),
                    string(R.string.app_center_question_content),
                    isShowArrow = false,
                    jumpType = 30,
                    iconResId = R.drawable.app_center_question
                ),
                AppCenterEntity(
                    string(R.string.app_center_drift_bottle_title),
                    string(R.string.app_center_drift_bottle_content),
                    isShowArrow = false,
                    jumpType = APP_CENTER_DRIFT_BOTTLE,
                    iconResId = R.drawable.app_center_bottles
                ),


                AppCenterEntity(
                    string(R.string.app_center_valuable_idea_title),
                    string(R.string.app_center_valuable_idea_content),
                    isShowArrow = false,
                    jumpType =  29,
                    iconResId = R.drawable.app_center_product_innovator,
                    isHidden = true
                ),
                AppCenterEntity(
                    string(R.string.app_center_live_support_title_free),
                    string(R.string.app_center_live_support_content) ,
                    isShowArrow = false,
                    jumpType =  32,
                    isVip = !boolean(R.bool.free_live_support),
                    iconResId = R.drawable.app_center_live_support
                ),
                AppCenterEntity(
                    string(R.string.app_center_help_center_title),
                    string(R.string.app_center_help_center_content),
                    isShowArrow = false,
                    jumpType =  3,
                    isVip = false,
                    iconResId = R.drawable.app_center_help_center
                ),
                AppCenterEntity(
                    string(R.string.app_center_dating_gallery),
                    string(R.string.app_center_dating_gallery_content),
                    isShowArrow = false,
                    jumpType =  28,
                    isVip = false,
                    iconResId = R.drawable.app_center_dating_gallery
                ),
                AppCenterEntity(
                    string(R.string.app_center_change_icon_title),
                    string(R.string.app_center_change_icon_content) ,
                    isShowArrow = false,
                    jumpType =  36,
                    isVip = false,
                    iconResId = R.drawable.app_center_ps_icon
                ),
                AppCenterEntity(
                    string(R.string.app_center_treatment_story_title),
                    string(R.string.app_center_treatment_story_content) ,
                    isShowArrow = false,
                    jumpType =  35,
                    isVip = false,
                    iconResId = R.drawable.app_center_treatment_story
                ),
                AppCenterEntity(
                    string(R.string.app_center_inspirational_story_title),
                    string(R.string.app_center_inspirational_story_content) ,
                    isShowArrow = false,
                    jumpType =  38,
                    isVip = false,
                    iconResId = R.drawable.app_center_inspirational_story
                ),
                AppCenterEntity(  //活动
                    string(R.string.app_center_event_title),
                    string(R.string.app_center_event_content),
                    isShowArrow = true,
                    jumpType = 9,
                    isVip = false,
                    iconResId = R.drawable.app_center_events
                ),
                AppCenterEntity(  //bisexual tendency
                    string(R.string.app_center_bisexual_title),
                    string(R.string.app_center_bisexual_content),
                    isShowArrow = false,
                    jumpType = 49,
                    isVip = false,
                    iconResId = R.drawable.app_center_bisexual,
                    isHidden = true
                ),
                AppCenterEntity(  //推荐社区
                    string(R.string.label_recommend_community_s),
                    string(R.string.label_recommend_community_desc),
                    isShowArrow = false,
                    jumpType = 50,
                    isVip = false,
                    iconResId = R.drawable.app_center_community,
                    isHidden = true
                ),

                AppCenterEntity(  //my life wish
                    string(R.string.app_center_my_life_wish_title),
                    string(R.string.app_center_my_life_wish_content),
                    isShowArrow = false,
                    jumpType = 41,
                    isVip = false,
                    iconResId = R.drawable.app_center_my_life_wish,
                    isHidden = true
                ),
                AppCenterEntity(  //Quotes List
                    string(R.string.app_center_quotes_title),
                    string(R.string.app_center_quotes_content),
                    isShowArrow = false,
                    jumpType = 19,
                    isVip = false,
                    iconResId = R.drawable.app_center_quotes,
                    isHidden = true
                ),
                AppCenterEntity(   //Auto Replay
                    string(R.string.app_center_auto_reply_title),
                    string(R.string.app_center_auto_reply_content),
                    isShowArrow = false,
                    jumpType = 53,
                    isVip = true,
                    iconResId = R.drawable.app_center_auto_reply,
                    isHidden = false
                ),
                AppCenterEntity(   //  customized winks
                    string(R.string.app_center_custom_wink_title),
                    string(R.string.app_center_custom_wink_content),
                    isShowArrow = false,
                    jumpType = 34,
                    isVip = true,
                    iconResId = R.drawable.icon_app_center_custom_winks,
                    isHidden = false
                ),
                AppCenterEntity(   // pet album
                    string(R.string.app_center_pet_album_title),
                    string(R.string.app_center_pet_album_content),
                    isShowArrow = false,
                    jumpType = 45,
                    isVip = false,
                    iconResId = R.drawable.icon_app_center_pet,
                    isHidden = false
                ),
                AppCenterEntity(  //help Fund
                    string(R.string.app_center_help_fund_title),
                    string(R.string.app_center_help_fund_content),
                    isShowArrow = false,
                    jumpType = 51,
                    isVip = false,
                    iconResId = R.drawable.app_center_help_fund,
                    isHidden = true
                ),
                AppCenterEntity(   //  Billionaire Test
                    string(R.string.billionaire_test_title),
                    string(R.string.billionaire_test_content),
                    isShowArrow = false,
                    jumpType = 46,
                    isVip = false,
                    iconResId = R.drawable.icon_app_center_billionaire,
                    isHidden = true
                ),
                AppCenterEntity(   //  millionaire Test
                    string(R.string.millionaire_test_title),
                    string(R.string.millionaire_test_content),
                    isShowArrow = false,
                    jumpType = 42,
                    isVip = false,
                    iconResId = R.drawable.icon_app_center_millionaire,
                    isHidden = true
                ),
                AppCenterEntity(   //  angle fund
                    string(R.string.mm_angle_fund_for_single_title),
                    string(R.string.mm_angle_fund_for_single_content),
                    isShowArrow = false,
                    jumpType = 58,
                    isVip = false,
                    iconResId = R.drawable.icon_mm_angle_fund,
                    isHidden = true
                ),
                AppCenterEntity(
                    string(R.string.app_center_custom_album_title),
                    string(R.string.app_center_custom_album_content),
                    isShowArrow = false,
                    jumpType = 63,
                    isVip = true,
                    iconResId = R.drawable.app_center_custom_album,
                    isHidden = true
                ),
                AppCenterEntity(
                    string(R.string.social_media_badges_app_center_title),
                    string(R.string.social_media_badges_app_center_content),
                    isShowArrow = false,
                    jumpType = 16,
                    isVip = false,
                    iconResId = R.drawable.icon_app_center_badges,
                    isHidden = true
                ),
                AppCenterEntity(
                    string(R.string.label_app_center_spotify_music),
                    string(R.string.label_app_center_spotify_music_desc),
                    isShowArrow = false,
                    jumpType = 55,
                    isVip = false,
                    iconResId = R.drawable.icon_app_center_favorite_song,
                    isHidden = true
                ),
                AppCenterEntity(
                    string(R.string.label_match_or_not_image),
                    string(R.string.label_match_or_not_image_content),
                    isShowArrow = false,
                    jumpType = 64,
                    isVip = false,
                    iconResId = R.drawable.icon_app_center_match_or_not,
                    isHidden = true
                )
            )
        }
    }

    /**
     * The declared type is the read-only List interface, so callers change the contents by
     * assigning a new list. It starts as an empty list on the singleton.
     */
    var myAppList:List<AppCenterEntity> = mutableListOf()
    /**
     * Blog contest state is shared through the singleton. Nothing in this class resets it, so a
     * value stays until the next assignment.
     */
    var blogContestId:String = ""
    /**
     * Null until a tag is assigned.
     */
    var blogContestTag:TypeEntity? = null
}
