/*
 * Collects route-style path strings and key strings for the app-center screens in nested objects,
 * one object per screen or feature. Every PATH except PrivateNote's starts with "/tabAppCenter/";
 * PrivateNote's is "/message/privateNote". All members are compile-time constants, so their values
 * are inlined where they are used, and any lookup must match the literal strings themselves.
 */
package com.ralrofen.common.router

object CompAppCenter {

    /**
     * Four paths for the tab itself and its sub-screens, all under the same prefix.
     */
    object TabAppCenter {
        const val PATH = "/tabAppCenter/appCenter"
        const val SUB_APP_CENTER_PATH = "/tabAppCenter/subAppCenter"
        const val SUB_MINE_EVENT_PATH = "/tabAppCenter/subMineEventPath"
        const val SUB_EVENT_PATH = "/tabAppCenter/subEventPath"
    }

    /**
     * Two key strings are grouped with this route; each value is its own name in lower case.
     */
    object DraftReply {
        const val PATH = "/tabAppCenter/draftReply"
        const val KEY_BOTTLE_DRAFT = "key_bottle_draft"
        const val KEY_USER_AVAILABLE = "key_user_available"
    }

    object DraftReplySetting {
        const val PATH = "/tabAppCenter/draftReplySetting"
    }

    object PostDraftBottle {
        const val PATH = "/tabAppCenter/postDraftBottle"
    }

    object LifeWishList {
        const val PATH = "/tabAppCenter/lifeWishList"
    }

    object EditLifeWish {
        const val PATH = "/tabAppCenter/editLifeWish"
    }

    object RecommendCommunity {
        const val PATH = "/tabAppCenter/recommend_community"
    }

    object CareerStories {
        const val PATH = "/tabAppCenter/business_career"
    }

    object KeepBodyShape {
        const val PATH = "/tabAppCenter/keep_body_shape"
    }

    object EditBodyShape {
        const val PATH = "/tabAppCenter/edit_body_shape"
    }

    object UpscaleWedding {
        const val PATH = "/tabAppCenter/unscaleWedding"
    }

    object EditAppCenter {
        const val PATH = "/tabAppCenter/editAppCenter"
    }

    /**
     * Besides PATH, three more paths and a TEST_TYPE key are grouped here.
     */
    object MillionaireTest {
        const val PATH = "/tabAppCenter/millionaire_test"
        const val PATH_FRG_MAIN_TEST = "/tabAppCenter/main_millionaire_test"
        const val PATH_FRG_QUESTION_LIST = "/tabAppCenter/millionaire_test_queslist"
        const val PATH_FRG_RESULT_TEST = "/tabAppCenter/main_millionaire_result"
        const val TEST_TYPE = "test_type"
    }

    object ShowOffYourPics {
        const val PATH = "/tabAppCenter/showOffYourPics"
    }

    object ShowOffYourPicsAdd {
        const val PATH = "/tabAppCenter/showOffYourPicsAdd"
    }

    /**
     * The key's value is its own name, "KEY_SHOW_OFF_YOUR_PICS_DETAILS".
     */
    object ShowOffYourPicsDetails {
        const val PATH = "/tabAppCenter/showOffYourPicsDetails"
        const val KEY_SHOW_OFF_YOUR_PICS_DETAILS = "KEY_SHOW_OFF_YOUR_PICS_DETAILS"
    }

    /**
     * Three keys go with this path; USER_INFO lacks the "key_" prefix that the other two carry.
     */
    object UserFriendlyJokes {
        const val PATH = "/tabAppCenter/user_friendly_jokes"
        const val KEY_TITLE_NAME = "key_title_name"
        const val KEY_PROFILE_ID = "key_profile_id"
        const val USER_INFO = "user_info"
    }

    object EditFriendlyJokes {
        const val PATH = "/tabAppCenter/edit_friendly_jokes"
    }

    object QuotesList {
        const val PATH = "/tabAppCenter/quotes_list"
    }

    object QuotesEdit {
        const val PATH = "/tabAppCenter/quotes_edit"
    }

    object SocialMediaBadges {
        const val PATH = "/tabAppCenter/socialMediaBadges"
    }

    /**
     * Six key strings, each equal to its own constant name; for example, ITEM_URL holds
     * "ITEM_URL".
     */
    object SocialMediaBadgesDetail {
        const val PATH = "/tabAppCenter/socialMediaBadgesDetail"
        const val ITEM_NAME = "ITEM_NAME"
        const val ITEM_TYPE = "ITEM_TYPE"
        const val ITEM_STATUS = "ITEM_STATUS"
        const val ITEM_TIP = "ITEM_TIP"
        const val ITEM_URL = "ITEM_URL"
        const val ITEM_ATTACHMENTS = "ITEM_ATTACHMENTS"
    }

    object MyExperience {
        const val PATH = "/tabAppCenter/my_experience"
    }

    object MatchOrNotImage {
        const val PATH = "/tabAppCenter/matchOrNotImage"
    }

    /**
     * FUND_ENTITY holds the string "FUND_ID", not its own name, so anything reading this key must
     * look up "FUND_ID".
     */
    object AngleFund {
        const val PATH = "/tabAppCenter/angleFund"
        const val FUND_ENTITY = "FUND_ID"
    }

    // 灵感想法
    object InnovationIdea {
        const val PATH = "/tabAppCenter/innovation_idea"
        const val PATH_GUIDE = "/tabAppCenter/innovation_idea_guide"
    }

    /**
     * The keys hold the short literals "title", "hint" and "type"; only the object name scopes
     * them.
     */
    object MoreInfoStory {
        const val PATH = "/tabAppCenter/moreInfoStory"
        const val KEY_STORY_TITLE = "title"
        const val KEY_STORY_HINT = "hint"
        const val KEY_STORY_TYPE = "type"
    }

    // std
    object STD {
        /**
         * Three paths share the "/tabAppCenter/std" prefix, followed by nothing, "_submit" or
         * "_details".
         */
        const val PATH = "/tabAppCenter/std"
        const val SUBMIT_PATH = "/tabAppCenter/std_submit"
        const val DETAILS_PATH = "/tabAppCenter/std_details"
        const val DETAILS_QUESTION_ID = "question_id"
    }

    // std treatment story
    object STDTreatmentStory {
        /**
         * The add and details paths nest below PATH by appending "/add" and "/details", as in
         * "/tabAppCenter/std_story/add".
         */
        const val PATH = "/tabAppCenter/std_story"
        const val ADD_STORY_PATH = "/tabAppCenter/std_story/add"
        const val DETAILS_PATH = "/tabAppCenter/std_story/details"
        const val STORY_ENTITY = "story_entity"
    }

    // std inspirational story
    object STDInspirationalStory {
        /**
         * STORY_ENTITY here has the same value, "story_entity", as in STDTreatmentStory, so the
         * two keys are the same string and only the paths tell the screens apart.
         */
        const val PATH = "/tabAppCenter/std_inspirational_story"
        const val ADD_STORY_PATH = "/tabAppCenter/std_inspirational_story/add"
        const val DETAILS_PATH = "/tabAppCenter/std_inspirational_story/details"
        const val STORY_ENTITY = "story_entity"
    }

    /**
     * Holds the stories path and an edit path, plus a key string named for finishing a preview.
     */
    object CareerMyStories {
        const val PATH = "/tabAppCenter/my_career_stories"
        const val PATH_EDIT_MY_CAREER_STORIES = "/tabAppCenter/edit_my_career_stories"
        const val KEY_SHOULD_FINISH_PREVIEW = "key_should_finish_preview"
    }

    object DraftBottle {
        const val PATH = "/tabAppCenter/draftBottle"
    }

    object HelpCenter {
        const val PATH = "/tabAppCenter/help_center"
    }

    object HelpCenterDetail {
        const val PATH = "/tabAppCenter/help_center_detail"
    }

    // first date idea
    object FirstDateIdea {
        const val PATH = "/tabAppCenter/first_date_idea"
    }

    object DiscreetIcons {
        const val PATH = "/tabAppCenter/discreet_icons"
    }

    /**
     * Four key strings sit beside this path: an entity key, a category name key, and two keys with
     * a "key_show_" prefix.
     */
    object MoreInfoDetail {
        const val PATH = "/tabAppCenter/more_info_detail"
        const val MORE_INFO_ENTITY = "more_info_entity"
        const val CATEGORY_NAME = "category_name"
        const val KEY_SHOW_PHOTOS = "key_show_photos"
        const val KEY_SHOW_SOFTBOARD = "key_show_softboard"
    }

    // friendly jokes
    object FriendlyJokes {
        /**
         * PATH and DETAILS_PATH differ in form, "friendly_jokes" against "jokes_details", and two
         * keys go with them.
         */
        const val PATH = "/tabAppCenter/friendly_jokes"
        const val DETAILS_PATH = "/tabAppCenter/jokes_details"
        const val JOKES_INFO = "jokes_info"
        const val SHOW_KEY_BOARD = "show_key_board"
    }

    object DatingGallery {
        const val PATH = "/tabAppCenter/dating_gallery"
    }

    /**
     * Unlike every other PATH in this object, this one sits under the "/message/" prefix rather
     * than "/tabAppCenter/".
     */
    object PrivateNote {
        const val PATH = "/message/privateNote"
        const val OTHER_USER_ID = "OTHER_USER_ID"
    }

}
