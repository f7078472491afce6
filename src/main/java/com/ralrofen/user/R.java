package com.ralrofen.user;

public final class R {
  private R() {
  }

  public static final class anim {
    public static final int edit_photo_in = 2130772001;

    public static final int edit_photo_out = 2130772002;

    public static final int flipper_anim_in = 2130772003;

    public static final int flipper_anim_out = 2130772004;

    public static final int translate_top_close = 2130772051;

    public static final int translate_top_open = 2130772052;

    private anim() {
    }
  }

  public static final class array {
    public static final int authority_item_free_title = 2130903049;

    public static final int authority_item_icon = 2130903050;

    private array() {
    }
  }

  public static final class attr {
    public static final int edit_profile_title = 2130969234;

    public static final int edit_profile_title_icon = 2130969235;

    public static final int need_show_gold_icon = 2130969852;

    private attr() {
    }
  }

  public static final class color {
    public static final int authority_item_gray = 2131099678;

    public static final int button_cancel_color = 2131099717;

    public static final int color_2A2A2A = 2131099766;

    public static final int color_616161 = 2131099772;

    public static final int color_969696 = 2131099782;

    public static final int color_DEDEDE = 2131099796;

    public static final int color_E2E2E2 = 2131099800;

    public static final int color_b7b7b7 = 2131099813;

    public static final int color_e4e4e4 = 2131099827;

    public static final int color_e6e6e6 = 2131099829;

    public static final int color_eeeeee = 2131099832;

    public static final int color_f8f8f8 = 2131099842;

    public static final int color_profile_score = 2131099848;

    public static final int color_profile_score_title = 2131099849;

    public static final int colored_text = 2131099852;

    public static final int edit_profile_content_color = 2131099911;

    public static final int edit_profile_title_color = 2131099912;

    public static final int list_divider_default_color = 2131099937;

    public static final int question_dot_border_color = 2131100609;

    public static final int question_unselected_color = 2131100611;

    public static final int red_ff4d4f = 2131100613;

    public static final int tips_content_color = 2131100678;

    public static final int upload_progress_bg_color = 2131100683;

    public static final int upload_progress_color = 2131100684;

    public static final int upload_progress_failed_color = 2131100685;

    public static final int upload_progress_failed_text_color = 2131100686;

    public static final int upload_progress_success_text_color = 2131100687;

    private color() {
    }
  }

  public static final class drawable {
    public static final int add_privatephoto_aqua = 2131230847;

    public static final int add_verify_video = 2131230848;

    public static final int answer_to_unlock = 2131230860;

    public static final int arc_30black_bg = 2131230895;

    public static final int authority_free_dot = 2131230910;

    public static final int authority_icon_video = 2131230911;

    public static final int authority_item_certified = 2131230912;

    public static final int authority_item_certified_me = 2131230913;

    public static final int authority_item_change_name = 2131230914;

    public static final int authority_item_chatroom = 2131230915;

    public static final int authority_item_counsellor = 2131230916;

    public static final int authority_item_distance = 2131230917;

    public static final int authority_item_exposure = 2131230918;

    public static final int authority_item_filter = 2131230919;

    public static final int authority_item_filter_living_with = 2131230920;

    public static final int authority_item_hide = 2131230921;

    public static final int authority_item_message = 2131230922;

    public static final int authority_item_newest = 2131230923;

    public static final int authority_item_rematch = 2131230924;

    public static final int authority_item_spark = 2131230925;

    public static final int authority_item_undo = 2131230926;

    public static final int authority_item_visitor = 2131230927;

    public static final int authority_item_who_like_you = 2131230928;

    public static final int authority_item_wink = 2131230929;

    public static final int authority_right = 2131230930;

    public static final int back_question_shadow = 2131230933;

    public static final int bg_add_verify_video = 2131230937;

    /**
     * 答题回答的预览背景
     */
    public static final int bg_answered_preview_item = 2131230941;

    public static final int bg_avatar_pending = 2131230944;

    public static final int bg_black_border = 2131230951;

    public static final int bg_me_banner = 2131230999;

    public static final int bg_preview_photo_filter = 2131231021;

    public static final int bg_profile_answer_layer = 2131231022;

    public static final int bg_record_pending = 2131231027;

    public static final int bg_record_ready = 2131231028;

    public static final int bg_record_recording = 2131231029;

    public static final int bg_shadow = 2131231037;

    public static final int bg_switch_album_pop = 2131231043;

    public static final int bg_verify_bottom_mask = 2131231061;

    public static final int bg_vertical_progress = 2131231062;

    public static final int black50_fillet_bg = 2131231072;

    public static final int boost_countdown_back = 2131231082;

    public static final int close_normal = 2131231228;

    public static final int first_date_video_cover_bg = 2131231405;

    public static final int fq_categories_icon_dating = 2131231406;

    public static final int fq_categories_icon_intimacy = 2131231407;

    public static final int fq_categories_icon_lifestyle = 2131231408;

    public static final int fq_categories_icon_preferences = 2131231409;

    public static final int fq_categories_icon_random = 2131231410;

    public static final int fq_categories_icon_relationships = 2131231411;

    public static final int gesture_couple = 2131231417;

    /**
     * 默认头像
     */
    public static final int head_portrait = 2131231428;

    public static final int helpcenter_ic_select_selected = 2131231429;

    public static final int helpcenter_ic_select_unselected = 2131231430;

    public static final int ic_nomusic = 2131231688;

    public static final int ic_question_no_more = 2131231702;

    public static final int ic_specific_del = 2131231714;

    public static final int icebreaker_content_bg = 2131231730;

    public static final int icon_academic_degree = 2131231731;

    public static final int icon_answer = 2131231748;

    public static final int icon_authority_flash_left = 2131231767;

    public static final int icon_authority_flash_right = 2131231768;

    public static final int icon_authority_top_bg = 2131231769;

    public static final int icon_basics = 2131231788;

    public static final int icon_bisexual_banner_top = 2131231791;

    public static final int icon_bisexual_day_banner_bg = 2131231792;

    public static final int icon_bisexual_main = 2131231795;

    public static final int icon_bisexual_questioning = 2131231796;

    public static final int icon_bisexual_straight = 2131231797;

    public static final int icon_bisexual_tip = 2131231798;

    public static final int icon_boost_again = 2131231812;

    public static final int icon_boost_record_avatar_bg = 2131231815;

    public static final int icon_coins_done = 2131231868;

    public static final int icon_coins_like = 2131231869;

    public static final int icon_coins_top_bg = 2131231870;

    public static final int icon_coins_visitor = 2131231871;

    public static final int icon_credit_score = 2131231882;

    public static final int icon_dotted_line = 2131231890;

    public static final int icon_edit_profile_photo_verified = 2131231893;

    public static final int icon_edit_profile_verified = 2131231894;

    public static final int icon_half_price_gold = 2131231907;

    public static final int icon_info = 2131231917;

    public static final int icon_lgbt_banner_indicator_normal = 2131231923;

    public static final int icon_lgbt_banner_indicator_selected = 2131231924;

    public static final int icon_me_bisexual_title = 2131231945;

    public static final int icon_myprofile_boost_left = 2131231969;

    public static final int icon_photos = 2131231990;

    public static final int icon_premium_big = 2131231999;

    public static final int icon_press_record_bg = 2131232001;

    public static final int icon_pride_month_banner_one = 2131232002;

    public static final int icon_pride_month_banner_three = 2131232003;

    public static final int icon_pride_month_banner_two = 2131232004;

    public static final int icon_pride_month_bottom_bg = 2131232005;

    public static final int icon_professional_licenses = 2131232010;

    public static final int icon_profile_banner_video = 2131232011;

    public static final int icon_profile_button_addphoto = 2131232012;

    public static final int icon_profile_hide = 2131232014;

    public static final int icon_restore = 2131232049;

    public static final int icon_spent_record_next = 2131232079;

    public static final int icon_the_academic_degree = 2131232083;

    public static final int icon_the_credit_score = 2131232084;

    public static final int icon_the_professional_licenses = 2131232085;

    public static final int icon_the_work_experience = 2131232086;

    public static final int icon_unskip = 2131232110;

    public static final int icon_verify_video_fail = 2131232122;

    public static final int icon_verify_video_guide = 2131232123;

    public static final int icon_video_back = 2131232124;

    public static final int icon_video_pause = 2131232128;

    public static final int icon_video_play = 2131232129;

    public static final int icon_vip_concierge = 2131232132;

    public static final int icon_work_experience = 2131232144;

    public static final int image_crop_guide0 = 2131232146;

    public static final int image_crop_guide1 = 2131232147;

    public static final int image_filter1_men = 2131232148;

    public static final int image_filter1_women = 2131232149;

    public static final int image_filter2_men = 2131232150;

    public static final int image_filter2_women = 2131232151;

    public static final int image_filter3_men = 2131232152;

    public static final int image_filter3_women = 2131232153;

    public static final int image_filter4_men = 2131232154;

    public static final int image_filter4_women = 2131232155;

    public static final int image_filter5_men = 2131232156;

    public static final int image_filter5_women = 2131232157;

    public static final int image_filter6_men = 2131232158;

    public static final int image_filter6_women = 2131232159;

    public static final int image_filter7_men = 2131232160;

    public static final int image_filter7_women = 2131232161;

    public static final int image_original_men = 2131232163;

    public static final int image_original_women = 2131232164;

    public static final int item_background_light = 2131232175;

    public static final int me_item_right_icon = 2131232267;

    public static final int myprofile_edit = 2131232373;

    public static final int new_icon_flash = 2131232377;

    public static final int new_icon_hot = 2131232378;

    public static final int new_icon_profile_camera = 2131232379;

    public static final int new_icon_profile_edit = 2131232380;

    public static final int new_icon_profile_settings = 2131232381;

    public static final int photo_millionaire = 2131232416;

    /**
     * 照片主标志
     */
    public static final int primary_photo_mark = 2131232441;

    public static final int privileges_ic_lock = 2131232453;

    public static final int profile_hide_bg = 2131232460;

    public static final int profile_lcebreaker_bg = 2131232463;

    /**
     * 未答题选中
     */
    public static final int question_answer_un_selected = 2131232510;

    /**
     * 答题选中
     */
    public static final int question_ic_select = 2131232511;

    public static final int question_progress_drawable = 2131232512;

    public static final int red_ff4d4f_border = 2131232525;

    public static final int retry = 2131232530;

    public static final int scrollbar_profile_thumb = 2131232537;

    public static final int scrollbar_profile_track = 2131232538;

    public static final int scrollbar_vertical_thumb = 2131232539;

    public static final int security_icon = 2131232540;

    public static final int selector_item_tag_black = 2131232579;

    public static final int selector_item_tag_hollow = 2131232580;

    public static final int selector_item_verify_email_under_bg = 2131232581;

    public static final int selector_my_help_center_tag = 2131232584;

    public static final int shape_add_more_detail_bg = 2131232634;

    public static final int shape_answered_percentage_bg = 2131232641;

    public static final int shape_app_center_search_bg = 2131232644;

    public static final int shape_authority_btn_bg = 2131232648;

    public static final int shape_categories_bg = 2131232686;

    public static final int shape_coins_spent_bg = 2131232698;

    public static final int shape_coins_upgrade_banner_bg = 2131232699;

    public static final int shape_complete_input_bg = 2131232702;

    public static final int shape_dadada_radius8 = 2131232707;

    public static final int shape_edit_profile_add_more_bg = 2131232717;

    public static final int shape_empty_bg = 2131232720;

    public static final int shape_f7f7f7_24_top = 2131232724;

    public static final int shape_fdfdfd_24_top = 2131232726;

    public static final int shape_fun_question_btn_activity = 2131232733;

    public static final int shape_fun_question_btn_normal = 2131232734;

    public static final int shape_get_badge_bg = 2131232735;

    public static final int shape_hide_profile_bg = 2131232738;

    public static final int shape_indicator_selected = 2131232742;

    public static final int shape_indicator_unselected = 2131232743;

    public static final int shape_name_input_bg = 2131232785;

    public static final int shape_no_face_detect = 2131232787;

    public static final int shape_no_pride_for_me_bg = 2131232788;

    public static final int shape_partially_hide = 2131232796;

    public static final int shape_pending_profile_bg = 2131232800;

    public static final int shape_porfile_completion_bg = 2131232803;

    public static final int shape_profile_operating = 2131232806;

    public static final int shape_profile_photo_comment_bg = 2131232807;

    public static final int shape_question_cancel = 2131232811;

    public static final int shape_question_dotted_line = 2131232812;

    public static final int shape_question_item_bg = 2131232813;

    public static final int shape_question_list_bottom = 2131232814;

    public static final int shape_question_top = 2131232816;

    public static final int shape_record_video_guide_bg = 2131232828;

    public static final int shape_renew_payment_dialog_bg = 2131232829;

    public static final int shape_reply_bottle_send_bg = 2131232831;

    public static final int shape_send_feedback_now = 2131232843;

    public static final int shape_tag_edit_profile_item = 2131232872;

    public static final int shape_user_profile_match_expired_bg = 2131232885;

    public static final int shape_user_upgrade_status_bg = 2131232886;

    public static final int shape_verifications_item_bg = 2131232890;

    public static final int shape_verifications_pending_bg = 2131232891;

    public static final int shape_verify_edit_bg = 2131232892;

    public static final int shape_verify_email_under_line_bg = 2131232893;

    public static final int shape_verify_email_under_line_selected_bg = 2131232895;

    public static final int shape_view_flipper_bg = 2131232900;

    public static final int shape_white_big_top = 2131232907;

    public static final int shape_white_dot = 2131232911;

    public static final int shared_picture_count_bg = 2131232918;

    public static final int shining_men = 2131232919;

    public static final int shining_women = 2131232920;

    public static final int suspend_feedback_edit_border = 2131232935;

    public static final int suspend_feedback_edit_border_radius = 2131232936;

    public static final int thumb_filter = 2131232961;

    public static final int toolbar_loading = 2131232972;

    public static final int transparent_bg_e2_border = 2131232976;

    public static final int transparent_bg_eb_border = 2131232977;

    public static final int upload_failed = 2131232987;

    public static final int upload_on_cloud = 2131232988;

    public static final int upload_success = 2131232990;

    private drawable() {
    }
  }

  public static final class id {
    public static final int Verified = 2131361831;

    /**
     * 定位点
     */
    public static final int alignment_pattern = 2131361952;

    public static final int appIcon = 2131361973;

    public static final int appTitle = 2131361974;

    public static final int add_video = 2131361936;

    public static final int back = 2131362012;

    public static final int badge_private_album = 2131362018;

    public static final int banner = 2131362019;

    public static final int barrier = 2131362020;

    public static final int barrierSelf = 2131362022;

    public static final int barrier_avatar = 2131362023;

    public static final int barrier_more = 2131362026;

    public static final int bg_layer = 2131362039;

    public static final int boostNow = 2131362053;

    public static final int boostTimeLayer = 2131362054;

    public static final int boost_record_avatar = 2131362056;

    public static final int boost_record_fragment = 2131362057;

    public static final int bottomGroup = 2131362071;

    public static final int bottomLineView = 2131362072;

    public static final int bt02 = 2131362091;

    public static final int btBuyCoins = 2131362094;

    public static final int btReload = 2131362105;

    public static final int bt_back = 2131362116;

    public static final int bt_upgrade = 2131362124;

    public static final int bt_upload = 2131362125;

    public static final int btnAccess = 2131362127;

    public static final int btnAnswer = 2131362129;

    public static final int btnAnswerQuestion = 2131362130;

    public static final int btnCancel = 2131362134;

    public static final int btnChangeEmail = 2131362136;

    public static final int btnContinue = 2131362140;

    public static final int btnDecline = 2131362141;

    public static final int btnDone = 2131362142;

    public static final int btnForgotPassword = 2131362144;

    public static final int btnOK = 2131362150;

    public static final int btnRetry = 2131362155;

    public static final int btnSearchMember = 2131362157;

    public static final int btnSkip = 2131362160;

    public static final int btnTryAgain = 2131362164;

    /**
     * un skip按钮
     */
    public static final int btnUnSkip = 2131362166;

    public static final int btnUpdateCertified = 2131362167;

    public static final int btnUpdatePayment = 2131362168;

    public static final int btnUploadVerify = 2131362170;

    public static final int btnVerify = 2131362171;

    public static final int btnVerifyBySelfie = 2131362172;

    public static final int btnVerifyEmail = 2131362173;

    public static final int btnVerifyId = 2131362174;

    public static final int btnVerifyPhoto = 2131362175;

    public static final int btnVerifyVideo = 2131362176;

    public static final int btn_consult = 2131362184;

    public static final int btn_continue = 2131362185;

    public static final int btn_download = 2131362187;

    public static final int btn_no = 2131362192;

    public static final int btn_save_custom_album = 2131362200;

    public static final int btn_verify_start = 2131362210;

    public static final int btn_yes = 2131362214;

    public static final int bubble_layout_custom_album = 2131362219;

    public static final int camera_btn = 2131362233;

    public static final int cancelTip = 2131362235;

    public static final int cap_scroll = 2131362238;

    public static final int card_view = 2131362248;

    public static final int careerStoriesView = 2131362249;

    public static final int ce_text = 2131362290;

    public static final int certified_icon = 2131362299;

    public static final int check_avatar = 2131362319;

    public static final int check_only_show_premium = 2131362321;

    public static final int checkbox = 2131362322;

    public static final int choose_topic = 2131362325;

    public static final int circle_indicator = 2131362329;

    public static final int clAboutMe = 2131362334;

    public static final int clAboutMyLifeGoal = 2131362335;

    public static final int clAboutMyMatch = 2131362336;

    public static final int clAddMoreDetail = 2131362339;

    public static final int clAvatar = 2131362341;

    public static final int clContent = 2131362347;

    public static final int clEditProfileQuestion = 2131362352;

    public static final int clFriendlyJokes = 2131362354;

    public static final int clHeadline = 2131362355;

    public static final int clInfo = 2131362357;

    public static final int clIns = 2131362359;

    public static final int clMyFirstDateIdea = 2131362369;

    public static final int clMyHelpCenter = 2131362370;

    public static final int clMyPreference = 2131362371;

    public static final int clMyVolunteerWork = 2131362372;

    public static final int clRoot = 2131362383;

    public static final int clSpecificQuestions = 2131362385;

    public static final int clSubmit = 2131362389;

    public static final int clTitle = 2131362391;

    public static final int clTop = 2131362392;

    public static final int clUpgrade = 2131362396;

    public static final int clUploadFail = 2131362397;

    public static final int clUploadSuccess = 2131362399;

    public static final int clUploading = 2131362400;

    public static final int clVerifyGuide = 2131362403;

    public static final int clVerifyPhoto = 2131362404;

    public static final int cl_back = 2131362408;

    public static final int cl_body_shape_story = 2131362409;

    public static final int cl_business_story = 2131362411;

    public static final int cl_content = 2131362412;

    public static final int cl_experience = 2131362415;

    public static final int cl_guideline = 2131362418;

    public static final int cl_icon_add = 2131362419;

    public static final int cl_real_name = 2131362422;

    public static final int cl_request = 2131362424;

    public static final int cl_root = 2131362425;

    public static final int closeBtn = 2131362434;

    public static final int confirmLayer = 2131362458;

    public static final int constraint = 2131362469;

    public static final int constraint_tips = 2131362473;

    public static final int contact_title = 2131362474;

    public static final int contact_us = 2131362475;

    public static final int container = 2131362476;

    public static final int contentName = 2131362482;

    public static final int contentView = 2131362485;

    public static final int conversationItemRoot = 2131362493;

    public static final int cpvProgress = 2131362508;

    public static final int cpv_percentage = 2131362509;

    public static final int cpv_time = 2131362510;

    public static final int cs_bottom_bar = 2131362516;

    public static final int cs_favorite_thing = 2131362529;

    public static final int cs_my_favorite_is = 2131362537;

    public static final int cs_my_spotify_music = 2131362538;

    public static final int cs_profile_personality = 2131362542;

    public static final int cs_recommend_community = 2131362543;

    public static final int cs_reply_bar = 2131362544;

    public static final int cs_root = 2131362547;

    public static final int cs_toolbar = 2131362549;

    public static final int cs_video_group = 2131362553;

    public static final int custom_scrollbar = 2131362566;

    public static final int cv = 2131362568;

    public static final int dataLoading = 2131362580;

    public static final int detail = 2131362612;

    public static final int detail_title = 2131362614;

    public static final int distanceDownArrow = 2131362640;

    public static final int distanceRecycler = 2131362641;

    public static final int divideLeft = 2131362644;

    public static final int divideRight = 2131362645;

    public static final int done_step = 2131362652;

    public static final int driverLine = 2131362667;

    public static final int editInsLayout = 2131362682;

    public static final int editPhotoLayer = 2131362684;

    public static final int editProfileLayer = 2131362685;

    public static final int editTv = 2131362686;

    public static final int email_tips = 2131362698;

    public static final int email_title = 2131362699;

    public static final int epCategory = 2131362725;

    public static final int epLookingForDistance = 2131362726;

    public static final int epLookingForGender = 2131362727;

    public static final int epLookingForMatchLiving = 2131362728;

    public static final int epLookingForRelation = 2131362729;

    public static final int etContent = 2131362749;

    public static final int etLocation = 2131362760;

    public static final int etName = 2131362762;

    public static final int etVolunteer = 2131362783;

    public static final int et_comment = 2131362789;

    public static final int et_content = 2131362792;

    public static final int et_current_location_layout = 2131362793;

    public static final int et_custom_album_name = 2131362794;

    public static final int et_email = 2131362795;

    public static final int et_first_name = 2131362796;

    public static final int et_help_center = 2131362797;

    public static final int et_last_name = 2131362800;

    public static final int et_password = 2131362808;

    public static final int et_quality_content = 2131362813;

    public static final int et_quality_link = 2131362814;

    public static final int et_quality_title = 2131362815;

    public static final int et_search_music = 2131362818;

    public static final int et_specific_comment = 2131362819;

    public static final int et_verify_code = 2131362825;

    public static final int faceFinder = 2131362886;

    public static final int feedbackName = 2131362891;

    public static final int feedback_new_title = 2131362892;

    public static final int firstNameInput = 2131362905;

    public static final int firstNameTip = 2131362906;

    public static final int flBisexualDay = 2131362921;

    public static final int flEditPhoto = 2131362926;

    public static final int flEditProfile = 2131362927;

    public static final int flMask = 2131362930;

    public static final int flQuestion = 2131362932;

    public static final int flSettings = 2131362935;

    public static final int fl_add = 2131362940;

    public static final int fl_add_1 = 2131362941;

    public static final int fl_add_2 = 2131362942;

    public static final int fl_add_3 = 2131362943;

    public static final int fl_bottom = 2131362944;

    public static final int fl_layout = 2131362946;

    public static final int flex_icons = 2131362957;

    public static final int flowLayout = 2131362961;

    public static final int flow_fav_thing = 2131362962;

    public static final int genderRecycler = 2131363003;

    public static final int gCommentViews = 2131362998;

    public static final int go_photo_album = 2131363015;

    public static final int gpRecordPressTip = 2131363021;

    public static final int gp_b_comment = 2131363026;

    public static final int gp_bottom = 2131363027;

    public static final int gp_primary = 2131363029;

    public static final int gpu_photo_filter_preview = 2131363030;

    public static final int group_million_tip = 2131363047;

    public static final int group_show_premium = 2131363050;

    public static final int group_tip = 2131363053;

    public static final int group_tips = 2131363054;

    public static final int group_verified = 2131363058;

    public static final int guideLine = 2131363062;

    public static final int help_center_content = 2131363076;

    public static final int help_center_title = 2131363077;

    public static final int hobbiesFlowLayout = 2131363086;

    public static final int ibClose = 2131363096;

    public static final int ibMessage = 2131363099;

    public static final int ibWink = 2131363101;

    public static final int ib_close = 2131363103;

    public static final int ib_heart_backUp = 2131363104;

    public static final int ic_comment = 2131363114;

    public static final int ic_more = 2131363121;

    public static final int icon = 2131363125;

    public static final int icon_add = 2131363129;

    public static final int icon_delete = 2131363130;

    public static final int icons = 2131363138;

    public static final int idMain = 2131363140;

    public static final int imgArrow_comments = 2131363166;

    public static final int imgArrow_edit_profile_item = 2131363167;

    public static final int imgArrow_my_preference = 2131363168;

    public static final int imgEditProfileItemIcon = 2131363181;

    public static final int imgEditProfileItemNeedGold = 2131363182;

    public static final int imgLiveSupport = 2131363185;

    public static final int imgMask = 2131363186;

    public static final int imgTakePicture = 2131363198;

    public static final int imgVideoCover = 2131363205;

    public static final int img_boost_empty = 2131363208;

    public static final int include_bar = 2131363233;

    public static final int indicator = 2131363237;

    public static final int indicatorScroller = 2131363238;

    public static final int infoEnd = 2131363248;

    public static final int input = 2131363253;

    public static final int input_count = 2131363255;

    public static final int instag_web_oauth = 2131363258;

    public static final int item_followers = 2131363267;

    public static final int item_root = 2131363270;

    public static final int iv = 2131363273;

    public static final int ivAddMoreInfo = 2131363277;

    public static final int ivAvatar = 2131363288;

    public static final int ivBack = 2131363289;

    public static final int ivBg = 2131363296;

    public static final int ivBoost = 2131363297;

    public static final int ivBoostArrow = 2131363298;

    public static final int ivBoostTimeBg = 2131363299;

    public static final int ivBottomBg = 2131363300;

    public static final int ivCancel = 2131363301;

    public static final int ivConfirm = 2131363319;

    public static final int ivDelete = 2131363322;

    public static final int ivDeleteVideo = 2131363324;

    public static final int ivDivide = 2131363326;

    public static final int ivEditAboutMeTips = 2131363328;

    public static final int ivEditConditionTips = 2131363329;

    public static final int ivEditHeadLineTips = 2131363330;

    public static final int ivEditIdeaTips = 2131363331;

    public static final int ivEditMyGoalTips = 2131363332;

    public static final int ivEditMyMatchTips = 2131363333;

    public static final int ivEditPhoto = 2131363334;

    public static final int ivEditProfile = 2131363335;

    public static final int ivEnlarge = 2131363339;

    public static final int ivFail = 2131363340;

    public static final int ivFavoriteEdit = 2131363341;

    public static final int ivFirstDateIdeaTips = 2131363343;

    public static final int ivFriendlyJokesTips = 2131363344;

    public static final int ivFunQuestionAnsweredEdit = 2131363346;

    public static final int ivGold = 2131363347;

    public static final int ivGuide = 2131363348;

    public static final int ivHideProfile = 2131363354;

    public static final int ivHideProfileBg = 2131363355;

    public static final int ivHobbiesEdit = 2131363356;

    public static final int ivHot = 2131363357;

    public static final int ivHotTip = 2131363358;

    public static final int ivIncome = 2131363363;

    public static final int ivInovator = 2131363364;

    public static final int ivInovatorIcon = 2131363365;

    public static final int ivLgbt = 2131363366;

    public static final int ivLike = 2131363367;

    public static final int ivLikeMeDone = 2131363369;

    public static final int ivLineLeft = 2131363370;

    public static final int ivLineRight = 2131363371;

    public static final int ivMask = 2131363377;

    public static final int ivMatch = 2131363379;

    public static final int ivMore = 2131363385;

    public static final int ivMultimillionaire = 2131363387;

    public static final int ivMusicEdit = 2131363388;

    public static final int ivPersonalityEdit = 2131363398;

    public static final int ivPhoto = 2131363400;

    public static final int ivPlayVideo = 2131363403;

    public static final int ivPremiumPlus = 2131363405;

    public static final int ivPreview = 2131363406;

    public static final int ivProgress = 2131363408;

    public static final int ivQualitySingle = 2131363413;

    public static final int ivRecord = 2131363416;

    public static final int ivRecordPressBg = 2131363417;

    public static final int ivResult = 2131363419;

    public static final int ivRotation = 2131363420;

    public static final int ivSecurity = 2131363424;

    public static final int ivSelect = 2131363425;

    public static final int ivSelected = 2131363426;

    public static final int ivSelfGesture = 2131363427;

    public static final int ivSetting = 2131363431;

    public static final int ivShareFacebook = 2131363432;

    public static final int ivSharePinterest = 2131363433;

    public static final int ivShareTumblr = 2131363434;

    public static final int ivShareTwitter = 2131363435;

    public static final int ivSpecificQuestions = 2131363437;

    public static final int ivTop = 2131363452;

    public static final int ivTopMask = 2131363454;

    public static final int ivUserPhoto = 2131363460;

    public static final int ivVerified = 2131363461;

    public static final int ivVerifiedPhoto = 2131363462;

    public static final int ivVerify = 2131363463;

    public static final int ivVerifyIncome = 2131363464;

    public static final int ivVerifyPhoto = 2131363465;

    public static final int ivVerifyPicture = 2131363466;

    public static final int ivVideo = 2131363467;

    public static final int ivViewMe = 2131363469;

    public static final int ivViewMeDone = 2131363470;

    public static final int ivVolunteer = 2131363471;

    public static final int iv_add_menu = 2131363479;

    public static final int iv_add_photo = 2131363482;

    public static final int iv_answer_lock = 2131363486;

    public static final int iv_answer_select = 2131363487;

    public static final int iv_answer_to_unlock = 2131363488;

    public static final int iv_arrow_right = 2131363492;

    public static final int iv_avatar = 2131363495;

    public static final int iv_avatar_self = 2131363496;

    public static final int iv_back = 2131363497;

    public static final int iv_body_shape_story_tips = 2131363505;

    public static final int iv_bookmark = 2131363506;

    public static final int iv_business_story_tips = 2131363511;

    public static final int iv_certificate = 2131363514;

    public static final int iv_check = 2131363515;

    public static final int iv_clear_custom_album_name = 2131363521;

    public static final int iv_clear_first_name = 2131363522;

    public static final int iv_clear_photo = 2131363525;

    public static final int iv_clear_search = 2131363527;

    public static final int iv_clear_second_name = 2131363528;

    public static final int iv_close = 2131363529;

    public static final int iv_comment = 2131363532;

    public static final int iv_comment_avatar = 2131363533;

    public static final int iv_crop_simple = 2131363534;

    public static final int iv_custom_album_close = 2131363535;

    public static final int iv_delete = 2131363536;

    public static final int iv_dismiss_gallery = 2131363538;

    public static final int iv_dot = 2131363539;

    public static final int iv_empty_photo = 2131363543;

    public static final int iv_experience_tips = 2131363545;

    public static final int iv_heart = 2131363550;

    public static final int iv_icon = 2131363551;

    public static final int iv_id_card = 2131363552;

    public static final int iv_image_profile_license = 2131363554;

    public static final int iv_like = 2131363563;

    public static final int iv_lock = 2131363569;

    public static final int iv_millionaire = 2131363580;

    public static final int iv_new = 2131363589;

    public static final int iv_nomusic = 2131363592;

    public static final int iv_password_clear = 2131363594;

    public static final int iv_photo = 2131363596;

    public static final int iv_photo_filter_preview = 2131363597;

    public static final int iv_photo_filter_simple = 2131363598;

    public static final int iv_photo_filter_simple_layer = 2131363599;

    public static final int iv_pic = 2131363601;

    public static final int iv_play = 2131363602;

    public static final int iv_question = 2131363609;

    public static final int iv_quote_story_tips = 2131363610;

    public static final int iv_recommend_community_edit = 2131363611;

    public static final int iv_retry = 2131363616;

    public static final int iv_right = 2131363619;

    public static final int iv_see = 2131363625;

    public static final int iv_sort = 2131363629;

    public static final int iv_specific_comment_menu = 2131363632;

    public static final int iv_specific_menu = 2131363633;

    public static final int iv_spotify_logo = 2131363634;

    public static final int iv_verify = 2131363649;

    public static final int iv_verify_arrow = 2131363650;

    public static final int iv_verify_income = 2131363651;

    public static final int iv_wink = 2131363659;

    public static final int layer = 2131363670;

    public static final int layer_avatar = 2131363671;

    public static final int layer_comment = 2131363672;

    public static final int layout_about_me = 2131363676;

    public static final int layout_about_my_match = 2131363677;

    public static final int layout_basics_info = 2131363678;

    public static final int layout_body_shape_story = 2131363679;

    public static final int layout_business_story = 2131363681;

    public static final int layout_comments = 2131363682;

    public static final int layout_connect_ins = 2131363683;

    public static final int layout_experience = 2131363684;

    public static final int layout_favorite_thing = 2131363685;

    public static final int layout_headline = 2131363686;

    public static final int layout_hobbies = 2131363687;

    public static final int layout_ins_photo = 2131363688;

    public static final int layout_life_info = 2131363689;

    public static final int layout_looking_for_item = 2131363691;

    public static final int layout_main_info = 2131363692;

    public static final int layout_more_info = 2131363693;

    public static final int layout_music = 2131363694;

    public static final int layout_my_favorite_is = 2131363695;

    public static final int layout_my_first_date_idea = 2131363696;

    public static final int layout_my_help_center = 2131363697;

    public static final int layout_my_life_goals = 2131363698;

    public static final int layout_my_preference = 2131363699;

    public static final int layout_personality = 2131363700;

    public static final int layout_question = 2131363701;

    public static final int layout_quote_story = 2131363702;

    public static final int layout_recommend_community = 2131363703;

    public static final int layout_specific_questions = 2131363704;

    public static final int layout_spotify_music = 2131363705;

    public static final int layout_verify_photo = 2131363707;

    public static final int layout_volunteer_work = 2131363708;

    public static final int leftDivide = 2131363713;

    public static final int lgbtBanner = 2131363718;

    public static final int likeCnt = 2131363721;

    public static final int likeDivider = 2131363722;

    public static final int like_me_group = 2131363726;

    public static final int line = 2131363729;

    public static final int line1 = 2131363730;

    public static final int line2 = 2131363731;

    public static final int line_of_demarcation = 2131363734;

    public static final int llAddVideo = 2131363745;

    public static final int llBottomTip = 2131363750;

    public static final int llComments = 2131363758;

    public static final int llHot = 2131363770;

    public static final int llLiveSupport = 2131363774;

    public static final int llOld = 2131363780;

    public static final int llProgress = 2131363785;

    public static final int llSecurity = 2131363795;

    public static final int llVerifyTips = 2131363807;

    public static final int ll_answered = 2131363814;

    public static final int ll_bottom = 2131363815;

    public static final int ll_bottom_add_tag = 2131363816;

    public static final int ll_content = 2131363821;

    public static final int ll_dots = 2131363823;

    public static final int ll_flow = 2131363825;

    public static final int ll_mask_bottom = 2131363833;

    public static final int ll_music_search = 2131363834;

    public static final int ll_photo = 2131363837;

    public static final int ll_photo_num = 2131363838;

    public static final int ll_post = 2131363840;

    public static final int ll_question = 2131363841;

    public static final int ll_request = 2131363849;

    public static final int ll_top_bar = 2131363857;

    public static final int lnlAdd = 2131363865;

    public static final int lnlBigSave = 2131363866;

    public static final int lnlBlogAndMoment = 2131363867;

    public static final int lnlBookmark = 2131363868;

    public static final int lnlBoost = 2131363869;

    public static final int lnlBoostAgain = 2131363870;

    public static final int lnlCoins = 2131363871;

    public static final int lnlConsultAdvisor = 2131363872;

    public static final int lnlContent = 2131363873;

    public static final int lnlDatingGallery = 2131363875;

    public static final int lnlEditPhotoContentView = 2131363876;

    public static final int lnlEmpty = 2131363877;

    public static final int lnlFeedback = 2131363880;

    public static final int lnlFeedbackBonus = 2131363881;

    public static final int lnlGold = 2131363883;

    public static final int lnlMyPremium = 2131363886;

    public static final int lnlPhoto = 2131363887;

    public static final int lnlQuestionView = 2131363889;

    public static final int lnlReason = 2131363890;

    public static final int lnlRestore = 2131363892;

    public static final int lnlSelfTopicRoom = 2131363894;

    public static final int lnlTipOne = 2131363896;

    public static final int lnlTipTwo = 2131363897;

    public static final int lnlUpdatePayment = 2131363899;

    public static final int lnlVIP = 2131363900;

    public static final int lnlVerification = 2131363901;

    public static final int loading = 2131363907;

    public static final int loading_view = 2131363914;

    public static final int location_view = 2131363921;

    public static final int lvAnswer = 2131363935;

    public static final int mAnsweredList = 2131363942;

    public static final int mDataLoadingView = 2131363944;

    public static final int mScrollView = 2131363946;

    public static final int main_lyt = 2131363950;

    public static final int more = 2131364012;

    public static final int musicFlowLayout = 2131364099;

    public static final int music_player_view = 2131364100;

    public static final int name = 2131364105;

    public static final int name_title = 2131364106;

    public static final int nest_view = 2131364127;

    public static final int newTips = 2131364135;

    public static final int next = 2131364141;

    public static final int nextBtn = 2131364142;

    public static final int ns_scroll = 2131364162;

    public static final int nsv_root = 2131364164;

    public static final int nsv_root_free = 2131364165;

    public static final int nsv_root_gold = 2131364166;

    public static final int or = 2131364179;

    public static final int orSplit1 = 2131364180;

    public static final int orSplit2 = 2131364181;

    public static final int pb = 2131364213;

    public static final int pb_loading = 2131364218;

    public static final int pc_annual_income = 2131364221;

    public static final int pc_birthday = 2131364222;

    public static final int pc_body_type = 2131364223;

    public static final int pc_drinking = 2131364226;

    public static final int pc_education = 2131364227;

    public static final int pc_ethnicity = 2131364228;

    public static final int pc_eye_color = 2131364229;

    public static final int pc_gender = 2131364230;

    public static final int pc_hair_color = 2131364231;

    public static final int pc_have_children = 2131364232;

    public static final int pc_have_pets = 2131364233;

    public static final int pc_height = 2131364234;

    public static final int pc_languages = 2131364235;

    public static final int pc_living_with = 2131364236;

    public static final int pc_music = 2131364237;

    public static final int pc_net_worth = 2131364238;

    public static final int pc_occupation = 2131364239;

    public static final int pc_political_beliefs = 2131364240;

    public static final int pc_positive_since = 2131364241;

    public static final int pc_received_hpv_vaccine = 2131364242;

    public static final int pc_relationship = 2131364243;

    public static final int pc_religion = 2131364244;

    public static final int pc_school = 2131364245;

    public static final int pc_sexuality = 2131364246;

    public static final int pc_sign = 2131364247;

    public static final int pc_smoking = 2131364248;

    public static final int pc_username = 2131364250;

    public static final int pc_want_children = 2131364251;

    public static final int personalityFlowLayout = 2131364255;

    public static final int phone = 2131364256;

    public static final int phone_title = 2131364259;

    public static final int photoGroup = 2131364262;

    public static final int photo_tip = 2131364271;

    public static final int photo_viewpager = 2131364274;

    public static final int photos = 2131364275;

    public static final int photos_title = 2131364277;

    public static final int playVideoView = 2131364281;

    public static final int playerView = 2131364282;

    public static final int player_layout = 2131364283;

    public static final int privileges_title = 2131364315;

    public static final int profile_iv_like = 2131364318;

    public static final int profile_score_tip = 2131364321;

    public static final int profile_tv_like = 2131364322;

    public static final int progress = 2131364324;

    public static final int pv = 2131364331;

    public static final int questionProgress = 2131364337;

    public static final int questionSlipView = 2131364338;

    public static final int questionView = 2131364341;

    public static final int raBirthDay = 2131364342;

    public static final int raChangeUsername = 2131364344;

    public static final int raGender = 2131364345;

    public static final int raLocation = 2131364347;

    public static final int rb_real_name = 2131364357;

    public static final int rb_user_name = 2131364358;

    public static final int recordProgress = 2131364389;

    public static final int recycler = 2131364392;

    public static final int recycler_categories = 2131364394;

    public static final int recycler_customized_tags = 2131364396;

    public static final int refresh_layout = 2131364402;

    public static final int reason_arrow = 2131364383;

    public static final int requestedGroup = 2131364420;

    public static final int resultIv = 2131364428;

    public static final int resultTitle = 2131364429;

    public static final int resultTv = 2131364430;

    public static final int restoreTips = 2131364427;

    public static final int returnHome = 2131364433;

    public static final int rgNameView = 2131364438;

    public static final int rightDivide = 2131364441;

    public static final int rlRoot = 2131364448;

    public static final int rl_top = 2131364451;

    public static final int root = 2131364453;

    public static final int rootContainer = 2131364454;

    public static final int rootView = 2131364455;

    public static final int root_layout = 2131364456;

    public static final int rsb_age = 2131364461;

    public static final int rvAnsweredList = 2131364466;

    public static final int rvContent = 2131364470;

    public static final int rvEditProfilePhoto = 2131364474;

    public static final int rvVerify = 2131364492;

    public static final int rvVideo = 2131364493;

    public static final int rv_answer = 2131364496;

    public static final int rv_answered = 2131364497;

    public static final int rv_body_shape_photos = 2131364499;

    public static final int rv_business_photos = 2131364501;

    public static final int rv_fav_thing = 2131364506;

    public static final int rv_first_date_photos = 2131364507;

    public static final int rv_free = 2131364508;

    public static final int rv_gold = 2131364509;

    public static final int rv_list = 2131364513;

    public static final int rv_list_social_media_badges = 2131364514;

    public static final int rv_photo_filter = 2131364518;

    public static final int rv_photos = 2131364519;

    public static final int rv_profile_answer = 2131364522;

    public static final int rv_quality_photo = 2131364523;

    public static final int rv_quality_single = 2131364524;

    public static final int rv_specific_question_detail = 2131364525;

    public static final int rv_specific_questions = 2131364526;

    public static final int rv_spotify_music = 2131364527;

    public static final int rv_verify_income_image = 2131364529;

    public static final int saveAndShareTip = 2131364553;

    public static final int scrollView = 2131364568;

    public static final int scroll_caption = 2131364569;

    public static final int scroll_view = 2131364571;

    public static final int secondNameInput = 2131364607;

    public static final int secondNameTip = 2131364608;

    public static final int self_chat_room_topic = 2131364622;

    public static final int send = 2131364623;

    public static final int sendFeedBackNow = 2131364624;

    public static final int settingLayer = 2131364630;

    public static final int showLoading = 2131364642;

    public static final int smartRefresh = 2131364666;

    public static final int social_group = 2131364671;

    public static final int space = 2131364675;

    public static final int space_avatar = 2131364678;

    public static final int split = 2131364689;

    public static final int srcView = 2131364698;

    public static final int srl_content = 2131364708;

    public static final int startBtn = 2131364719;

    public static final int startView = 2131364730;

    public static final int step_view = 2131364749;

    public static final int stub_friendly_jokes = 2131364763;

    public static final int submitBtn = 2131364770;

    public static final int svQuestionView = 2131364779;

    public static final int svVerifyGuide = 2131364780;

    public static final int sv_root = 2131364783;

    public static final int switch_current_location = 2131364786;

    public static final int tag_premium = 2131364803;

    public static final int textureView = 2131364840;

    public static final int thumb = 2131364843;

    public static final int tip = 2131364848;

    public static final int tipView = 2131364853;

    public static final int tips = 2131364854;

    public static final int tips_limit_count = 2131364856;

    public static final int title = 2131364857;

    public static final int titleAge = 2131364860;

    public static final int titleName = 2131364866;

    public static final int titleTextDistance = 2131364868;

    public static final int titleTextLocation = 2131364869;

    public static final int tl_top = 2131364875;

    public static final int toll_phone = 2131364877;

    public static final int toll_phone_second = 2131364878;

    public static final int toolbar = 2131364880;

    public static final int topBg = 2131364884;

    public static final int topView = 2131364895;

    public static final int top_part = 2131364898;

    public static final int topic = 2131364900;

    public static final int topic_title = 2131364902;

    public static final int tvAboutMeContent = 2131364916;

    public static final int tvAboutMeTitle = 2131364917;

    public static final int tvAboutMyGoalContent = 2131364918;

    public static final int tvAboutMyGoalTitle = 2131364919;

    public static final int tvAboutMyMatchContent = 2131364920;

    public static final int tvAboutMyMatchTitle = 2131364921;

    public static final int tvActionBtn = 2131364923;

    public static final int tvAddHobbies = 2131364927;

    public static final int tvAddMoreInfoTip = 2131364929;

    public static final int tvAddMusic = 2131364930;

    public static final int tvAddPhoto = 2131364931;

    public static final int tvAddPhotos = 2131364933;

    public static final int tvAgeMax = 2131364940;

    public static final int tvAgeMin = 2131364941;

    public static final int tvAlreadyVerify = 2131364944;

    public static final int tvAnswer = 2131364949;

    public static final int tvAnswerCount = 2131364950;

    public static final int tvAskForHelp = 2131364954;

    public static final int tvBannerUpgrade = 2131364960;

    public static final int tvBisexualPay = 2131364964;

    public static final int tvBlogAndMoment = 2131364965;

    public static final int tvBookmark = 2131364968;

    public static final int tvBoost = 2131364969;

    public static final int tvBoostAgain = 2131364970;

    public static final int tvBoostLeft = 2131364971;

    public static final int tvBoostLeftTime = 2131364972;

    public static final int tvBoostRecordStatus = 2131364973;

    public static final int tvBoostRecordTime = 2131364974;

    public static final int tvBoostRecordTipOne = 2131364975;

    public static final int tvBoostTime = 2131364977;

    public static final int tvBoostTip = 2131364978;

    public static final int tvBuyCoins = 2131364987;

    public static final int tvCancel = 2131364988;

    public static final int tvCheckTip = 2131364998;

    public static final int tvClickToView = 2131365003;

    public static final int tvCoins = 2131365006;

    public static final int tvCoinsCount = 2131365007;

    public static final int tvCoinsLeft = 2131365008;

    public static final int tvComment = 2131365009;

    public static final int tvCommentsOnMyProfile = 2131365012;

    public static final int tvConditionContent = 2131365015;

    public static final int tvConditionTitle = 2131365016;

    public static final int tvConfirmTip = 2131365017;

    public static final int tvConnectInstagram = 2131365018;

    public static final int tvConsultAdvisor = 2131365019;

    public static final int tvContent = 2131365022;

    public static final int tvContentTitle = 2131365025;

    public static final int tvCover = 2131365036;

    public static final int tvCreateTime = 2131365040;

    public static final int tvCurrentName = 2131365043;

    public static final int tvCurrentVerifyEmail = 2131365045;

    public static final int tvCurrentVerifyEmailTips = 2131365046;

    public static final int tvDayPrice = 2131365049;

    public static final int tvDefaultPhoto = 2131365050;

    public static final int tvDeletePhoto = 2131365054;

    public static final int tvEditCaption = 2131365068;

    public static final int tvEditPhoto = 2131365070;

    public static final int tvEditProfile = 2131365071;

    public static final int tvEditProfileItemContent = 2131365072;

    public static final int tvEditProfileItemTitle = 2131365073;

    public static final int tvEmptyContent = 2131365078;

    public static final int tvEnjoyTip = 2131365082;

    public static final int tvExpiresTip = 2131365086;

    public static final int tvFailTip = 2131365088;

    public static final int tvFailTitle = 2131365089;

    public static final int tvFavoriteTitle = 2131365090;

    public static final int tvFeedbackBonus = 2131365093;

    public static final int tvFirstDateIdeaTitle = 2131365094;

    public static final int tvFirstDateIdeasContent = 2131365095;

    public static final int tvFirstDateIdeasTitle = 2131365096;

    public static final int tvFriendlyJokesContent = 2131365101;

    public static final int tvFriendlyJokesTitle = 2131365102;

    public static final int tvFunQuestionAnsweredCount = 2131365103;

    public static final int tvFunQuestionTitle = 2131365104;

    public static final int tvGetBadge = 2131365106;

    public static final int tvGold = 2131365109;

    public static final int tvGoldLeftDayTip = 2131365110;

    public static final int tvHeadlineContent = 2131365119;

    public static final int tvHeadlineTitle = 2131365120;

    public static final int tvHiddenStatus = 2131365121;

    public static final int tvHideProfile = 2131365122;

    public static final int tvHideStatus = 2131365124;

    public static final int tvHobbiesHint = 2131365126;

    public static final int tvHobbiesTitle = 2131365127;

    public static final int tvIdeaCategory = 2131365137;

    public static final int tvIdeaContent = 2131365138;

    public static final int tvIdeaDetailAddress = 2131365139;

    public static final int tvIdeaHint = 2131365140;

    public static final int tvIdeaLocation = 2131365141;

    public static final int tvIndicator = 2131365142;

    public static final int tvIndicatorDot = 2131365143;

    public static final int tvInfo = 2131365146;

    public static final int tvInsTip = 2131365148;

    public static final int tvInstagramSettings = 2131365149;

    public static final int tvInstagramTitle = 2131365150;

    public static final int tvLinkError = 2131365171;

    public static final int tvLiveSupport = 2131365172;

    public static final int tvMakePrivatePhoto = 2131365176;

    public static final int tvMakePublicPhoto = 2131365177;

    public static final int tvMaybeLater = 2131365182;

    public static final int tvMoreOption = 2131365195;

    public static final int tvMusicHint = 2131365197;

    public static final int tvMusicTitle = 2131365198;

    public static final int tvMyExperience = 2131365199;

    public static final int tvMyPreference = 2131365201;

    public static final int tvMyPreferenceTitle = 2131365202;

    public static final int tvMyPremium = 2131365203;

    public static final int tvName = 2131365205;

    public static final int tvNeedAnswerQuestion = 2131365206;

    public static final int tvNewComments = 2131365208;

    public static final int tvNoFaceTip = 2131365210;

    public static final int tvNotNow = 2131365219;

    public static final int tvNotPrideForMe = 2131365220;

    public static final int tvNotVerifyTip = 2131365221;

    public static final int tvNote = 2131365222;

    public static final int tvNoteContent = 2131365223;

    public static final int tvNoteStr = 2131365224;

    public static final int tvNoteStr1 = 2131365225;

    public static final int tvNoteStrTwo = 2131365226;

    public static final int tvOffer = 2131365230;

    public static final int tvOfferHelp = 2131365231;

    public static final int tvOr = 2131365238;

    public static final int tvPercent = 2131365244;

    public static final int tvPersonalityHint = 2131365246;

    public static final int tvPersonalityTitle = 2131365247;

    public static final int tvPhoto = 2131365248;

    public static final int tvPreviewTip = 2131365260;

    public static final int tvPrivacyTip = 2131365264;

    public static final int tvProfileScore = 2131365265;

    public static final int tvProgress = 2131365266;

    public static final int tvProgressTip = 2131365267;

    public static final int tvProgressTitle = 2131365268;

    public static final int tvPsTitle = 2131365271;

    public static final int tvQualitySingle = 2131365274;

    public static final int tvQuestion = 2131365275;

    public static final int tvReUpload = 2131365278;

    public static final int tvRecordPress = 2131365286;

    public static final int tvRecordPressLayout = 2131365287;

    public static final int tvResendCode = 2131365300;

    public static final int tvRestore = 2131365301;

    public static final int tvRetake = 2131365303;

    public static final int tvRetry = 2131365304;

    public static final int tvSaveBig = 2131365313;

    public static final int tvSaveBigOffer = 2131365314;

    public static final int tvSecurity = 2131365320;

    public static final int tvSelfRoom = 2131365325;

    public static final int tvSetting = 2131365334;

    public static final int tvShareTo = 2131365337;

    public static final int tvSpecificQuestionsContent = 2131365343;

    public static final int tvSpecificQuestionsTitle = 2131365344;

    public static final int tvSpentRecord = 2131365345;

    public static final int tvSubTitle = 2131365352;

    public static final int tvSubmit = 2131365353;

    public static final int tvTakePhoto = 2131365357;

    public static final int tvTakePhotoTip = 2131365359;

    public static final int tvTime = 2131365367;

    public static final int tvTip = 2131365369;

    public static final int tvTip2 = 2131365370;

    public static final int tvTipOne = 2131365371;

    public static final int tvTipTwo = 2131365372;

    public static final int tvTips = 2131365373;

    public static final int tvTitle = 2131365375;

    public static final int tvTitleTip = 2131365379;

    public static final int tvUploadFromCamera = 2131365402;

    public static final int tvUploadFromGallery = 2131365403;

    public static final int tvUploadId = 2131365404;

    public static final int tvUserUpgradeStatus = 2131365409;

    public static final int tvUsername = 2131365410;

    public static final int tvVCode = 2131365411;

    public static final int tvVerification = 2131365412;

    public static final int tvVerificationTip = 2131365414;

    public static final int tvVerificationTipTitle = 2131365415;

    public static final int tvVerified = 2131365416;

    public static final int tvVerify = 2131365417;

    public static final int tvVerifyIncome = 2131365420;

    public static final int tvVerifyIncomeWarn2 = 2131365421;

    public static final int tvVerifyMultimillionaire = 2131365422;

    public static final int tvVerifyPending = 2131365425;

    public static final int tvVerifySuccess = 2131365427;

    public static final int tvVerifyTitle = 2131365429;

    public static final int tvViewLikeMe = 2131365433;

    public static final int tvViewMe = 2131365434;

    public static final int tvVolunteerCount = 2131365440;

    public static final int tvVolunteerLimit = 2131365441;

    public static final int tvWhy = 2131365446;

    public static final int tvWhyVerifyTip = 2131365448;

    public static final int tv_actionbar_title = 2131365457;

    public static final int tv_add = 2131365458;

    public static final int tv_add_custom_album = 2131365460;

    public static final int tv_age = 2131365467;

    public static final int tv_answer = 2131365476;

    public static final int tv_answer_count = 2131365477;

    public static final int tv_answer_title = 2131365478;

    public static final int tv_answered = 2131365479;

    public static final int tv_answered_number = 2131365480;

    public static final int tv_answered_self = 2131365481;

    public static final int tv_answered_title = 2131365482;

    public static final int tv_basic_title = 2131365493;

    public static final int tv_block = 2131365496;

    public static final int tv_body_shape_story_content = 2131365505;

    public static final int tv_body_shape_story_title = 2131365506;

    public static final int tv_bookmark = 2131365507;

    public static final int tv_boost_avatar_msg = 2131365508;

    public static final int tv_boost_avatar_title = 2131365509;

    public static final int tv_boost_empty_list = 2131365511;

    public static final int tv_boost_left = 2131365512;

    public static final int tv_bottom = 2131365513;

    public static final int tv_bottom_hint = 2131365514;

    public static final int tv_business_story_content = 2131365519;

    public static final int tv_business_story_sub_title = 2131365520;

    public static final int tv_business_story_title = 2131365521;

    public static final int tv_caption = 2131365525;

    public static final int tv_categories_bottom_title = 2131365530;

    public static final int tv_categories_title = 2131365531;

    public static final int tv_center = 2131365534;

    public static final int tv_certificate = 2131365535;

    public static final int tv_check_avatar = 2131365537;

    public static final int tv_check_your_settings = 2131365538;

    public static final int tv_comment_cnt = 2131365544;

    public static final int tv_comment_count = 2131365545;

    public static final int tv_comment_post = 2131365546;

    public static final int tv_completion = 2131365550;

    public static final int tv_confirm = 2131365551;

    public static final int tv_connect = 2131365552;

    public static final int tv_content = 2131365554;

    public static final int tv_count = 2131365562;

    public static final int tv_count_tip = 2131365563;

    public static final int tv_crop_sub = 2131365564;

    public static final int tv_crop_title = 2131365565;

    public static final int tv_current_location_content = 2131365568;

    public static final int tv_current_location_title = 2131365569;

    public static final int tv_current_location_update = 2131365570;

    public static final int tv_custom_album_got = 2131365571;

    public static final int tv_custom_album_tip = 2131365572;

    public static final int tv_delete = 2131365574;

    public static final int tv_descr = 2131365577;

    public static final int tv_description = 2131365578;

    public static final int tv_detail_content = 2131365579;

    public static final int tv_detail_title = 2131365581;

    public static final int tv_edit_caption = 2131365595;

    public static final int tv_empty_content = 2131365599;

    public static final int tv_experience_content = 2131365603;

    public static final int tv_experience_title = 2131365604;

    public static final int tv_fav_thing_content = 2131365609;

    public static final int tv_fav_thing_name = 2131365610;

    public static final int tv_fav_tip = 2131365611;

    public static final int tv_filter_name = 2131365613;

    public static final int tv_first_name = 2131365616;

    public static final int tv_flow_more = 2131365617;

    public static final int tv_flow_more_music = 2131365618;

    public static final int tv_flow_more_personality = 2131365619;

    public static final int tv_gallery_des = 2131365628;

    public static final int tv_gold = 2131365632;

    public static final int tv_guideline = 2131365634;

    public static final int tv_guideline_title = 2131365635;

    public static final int tv_hide_describe = 2131365642;

    public static final int tv_hint = 2131365643;

    public static final int tv_id_sample = 2131365645;

    public static final int tv_indicator = 2131365650;

    public static final int tv_info = 2131365651;

    public static final int tv_info_index = 2131365652;

    public static final int tv_ins_photo_hint = 2131365654;

    public static final int tv_ins_photo_label = 2131365655;

    public static final int tv_item_answer = 2131365660;

    public static final int tv_label = 2131365668;

    public static final int tv_last_name = 2131365680;

    public static final int tv_life_info = 2131365681;

    public static final int tv_like_count = 2131365683;

    public static final int tv_live_support_upgrade = 2131365690;

    public static final int tv_living = 2131365691;

    public static final int tv_location = 2131365694;

    public static final int tv_million_tip_circle_first = 2131365708;

    public static final int tv_million_tip_circle_second = 2131365709;

    public static final int tv_million_tip_circle_third = 2131365710;

    public static final int tv_million_tip_first = 2131365711;

    public static final int tv_million_tip_second = 2131365712;

    public static final int tv_million_tip_third = 2131365713;

    public static final int tv_more_info = 2131365715;

    public static final int tv_music_author = 2131365717;

    public static final int tv_music_name = 2131365718;

    public static final int tv_my_fav_content = 2131365719;

    public static final int tv_my_spotify_music_title = 2131365721;

    public static final int tv_name = 2131365723;

    public static final int tv_next = 2131365726;

    public static final int tv_nomusic = 2131365729;

    public static final int tv_note = 2131365730;

    public static final int tv_only_show_premium = 2131365739;

    public static final int tv_or = 2131365740;

    public static final int tv_partially_hide = 2131365741;

    public static final int tv_pending = 2131365744;

    public static final int tv_photo_cation = 2131365747;

    public static final int tv_photo_red_point = 2131365751;

    public static final int tv_pic_count = 2131365752;

    public static final int tv_popular_music = 2131365755;

    public static final int tv_post = 2131365757;

    public static final int tv_previous = 2131365760;

    public static final int tv_primary = 2131365763;

    public static final int tv_profile_answer_title = 2131365767;

    public static final int tv_profile_author = 2131365768;

    public static final int tv_profile_percentage = 2131365771;

    public static final int tv_profile_percentage_num = 2131365772;

    public static final int tv_profile_percentage_title = 2131365773;

    public static final int tv_progress = 2131365774;

    public static final int tv_qc_post = 2131365778;

    public static final int tv_quality_content = 2131365779;

    public static final int tv_quality_link = 2131365780;

    public static final int tv_quality_photo = 2131365781;

    public static final int tv_quality_photo_desc = 2131365782;

    public static final int tv_quality_title = 2131365783;

    public static final int tv_question = 2131365784;

    public static final int tv_question_progress = 2131365785;

    public static final int tv_question_title = 2131365786;

    public static final int tv_quote_story_content = 2131365789;

    public static final int tv_quote_story_title = 2131365790;

    public static final int tv_real_name = 2131365797;

    public static final int tv_recommend_community_content = 2131365798;

    public static final int tv_recommend_community_title = 2131365799;

    public static final int tv_red_point = 2131365800;

    public static final int tv_remind = 2131365803;

    public static final int tv_reply = 2131365805;

    public static final int tv_report = 2131365807;

    public static final int tv_request = 2131365808;

    /**
     * empty view
     */
    public static final int tv_save_empty = 2131365816;

    public static final int tv_save_now = 2131365817;

    public static final int tv_score_bubble_tips = 2131365820;

    public static final int tv_select_num = 2131365825;

    public static final int tv_select_tags = 2131365826;

    public static final int tv_share = 2131365831;

    public static final int tv_share_result = 2131365834;

    public static final int tv_skip = 2131365836;

    public static final int tv_smallerContent = 2131365837;

    public static final int tv_sort = 2131365838;

    public static final int tv_specific_question_show_more = 2131365842;

    public static final int tv_specific_question_title = 2131365843;

    public static final int tv_step = 2131365847;

    public static final int tv_tap_select = 2131365853;

    public static final int tv_tip = 2131365857;

    public static final int tv_tip1 = 2131365858;

    public static final int tv_tip2 = 2131365859;

    public static final int tv_tip_empty_title = 2131365860;

    public static final int tv_tip_sub = 2131365862;

    public static final int tv_tips = 2131365863;

    public static final int tv_tips_consult_advisor = 2131365864;

    public static final int tv_tips_title = 2131365866;

    public static final int tv_title = 2131365867;

    public static final int tv_upload_avatar = 2131365882;

    public static final int tv_upload_pic = 2131365886;

    public static final int tv_user_name = 2131365890;

    public static final int tv_username = 2131365893;

    public static final int tv_v_photo_tips = 2131365894;

    public static final int tv_verify_reason = 2131365898;

    public static final int tv_verify_status = 2131365899;

    public static final int underLine = 2131365915;

    public static final int unhideProfileLayer = 2131365917;

    public static final int upgradeBanner = 2131365927;

    public static final int upgradeBannerLayer = 2131365928;

    public static final int uploadFailed = 2131365933;

    public static final int vOnline = 2131365974;

    public static final int vVerify = 2131365978;

    public static final int vVideoForeground = 2131365979;

    public static final int v_guide = 2131365988;

    public static final int v_line_bottom = 2131365990;

    public static final int v_top_bg = 2131365997;

    public static final int verifyArrow = 2131365999;

    public static final int verifyCodeGroup = 2131366001;

    public static final int verifyContent1 = 2131366002;

    public static final int verifyContent2 = 2131366003;

    public static final int verifyContent3 = 2131366004;

    public static final int verifyContent4 = 2131366005;

    public static final int verifyContent5 = 2131366006;

    public static final int verifyContent6 = 2131366007;

    public static final int verifyTitle = 2131366009;

    public static final int verifyView = 2131366010;

    public static final int verify_email_root = 2131366011;

    public static final int vfBoost = 2131366016;

    public static final int vfUpgrade = 2131366017;

    public static final int video = 2131366019;

    public static final int videoParent = 2131366023;

    public static final int videoProgress = 2131366024;

    public static final int viewFinder = 2131366046;

    public static final int viewPageIns = 2131366050;

    public static final int viewPager = 2131366051;

    public static final int viewSpace = 2131366055;

    public static final int view = 2131366038;

    public static final int view_divider = 2131366065;

    public static final int view_divider_line = 2131366066;

    public static final int view_layer = 2131366068;

    public static final int view_line = 2131366069;

    public static final int view_me_group = 2131366070;

    public static final int view_tip_line = 2131366077;

    public static final int view_video_bg = 2131366083;

    public static final int volunteer_content = 2131366091;

    public static final int volunteer_photos = 2131366092;

    public static final int volunteer_title = 2131366093;

    public static final int vp2_ins_photos = 2131366100;

    public static final int vpContent = 2131366102;

    public static final int vp_certified = 2131366104;

    public static final int vp_content = 2131366105;

    public static final int vp_info = 2131366108;

    public static final int vp_profile = 2131366109;

    private id() {
    }
  }

  public static final class layout {
    public static final int activity_answered_list = 2131558448;

    public static final int activity_answered_preview = 2131558449;

    public static final int activity_app_experience_feedback = 2131558451;

    public static final int activity_app_experience_feedback_bonus = 2131558452;

    public static final int activity_authority = 2131558453;

    public static final int activity_authority_for_not_gold = 2131558454;

    public static final int activity_bisexual_tendency_question = 2131558459;

    public static final int activity_bisexual_tendency_question_list = 2131558460;

    public static final int activity_bisexual_tendency_question_result = 2131558461;

    public static final int activity_bookmark_list = 2131558469;

    public static final int activity_boost_record = 2131558470;

    public static final int activity_camera_photo_preview = 2131558477;

    public static final int activity_certificate_download = 2131558480;

    public static final int activity_certified = 2131558481;

    public static final int activity_change_username = 2131558483;

    public static final int activity_coins = 2131558497;

    public static final int activity_coins_spent_record = 2131558498;

    public static final int activity_complete_info = 2131558502;

    public static final int activity_consult_advisor_list = 2131558503;

    public static final int activity_custom_verify_id = 2131558504;

    public static final int activity_edit_basic_info = 2131558521;

    public static final int activity_edit_hobbies = 2131558525;

    public static final int activity_edit_my_first_date_idea = 2131558526;

    public static final int activity_edit_my_help_center = 2131558527;

    public static final int activity_edit_profile = 2131558531;

    public static final int activity_edit_profile_content = 2131558532;

    public static final int activity_edit_question = 2131558533;

    public static final int activity_favorite_thing = 2131558536;

    public static final int activity_fun_question = 2131558544;

    public static final int activity_fun_question2 = 2131558545;

    public static final int activity_fun_question_list = 2131558546;

    public static final int activity_instagram_web_oauth = 2131558559;

    public static final int activity_manage_photo = 2131558565;

    public static final int activity_manage_photo_access = 2131558566;

    public static final int activity_my_preference = 2131558576;

    public static final int activity_my_volunteer_work = 2131558577;

    public static final int activity_photo_comment = 2131558589;

    public static final int activity_photo_filter = 2131558590;

    public static final int activity_pride_month = 2131558594;

    public static final int activity_profile_comment = 2131558597;

    public static final int activity_profile_completion = 2131558598;

    public static final int activity_question_categories = 2131558601;

    public static final int activity_request_public_photo = 2131558619;

    public static final int activity_self_topic_room = 2131558624;

    public static final int activity_shore_your_story = 2131558628;

    public static final int activity_specific_questions = 2131558633;

    public static final int activity_spotify_music = 2131558636;

    public static final int activity_verifications = 2131558657;

    public static final int activity_verifications_quality_single = 2131558658;

    public static final int activity_verify_by_selfie = 2131558659;

    public static final int activity_verify_email = 2131558660;

    public static final int activity_verify_id = 2131558661;

    public static final int activity_verify_id_by_video = 2131558662;

    public static final int activity_verify_id_by_video_guide = 2131558663;

    public static final int activity_verify_id_preview = 2131558664;

    public static final int activity_verify_income = 2131558666;

    public static final int activity_verify_more = 2131558667;

    public static final int activity_verify_quality_single = 2131558668;

    public static final int activity_verify_take_photo = 2131558669;

    public static final int activity_verify_video_compared = 2131558670;

    public static final int activity_verify_video_preview = 2131558671;

    public static final int activity_verify_video_upload = 2131558672;

    public static final int coins_spent_header = 2131558720;

    public static final int dialog_add_custom_album = 2131558758;

    public static final int dialog_boost_avatar = 2131558769;

    public static final int dialog_change_real_name = 2131558777;

    public static final int dialog_choose_first_idea_category = 2131558780;

    public static final int dialog_choose_tag = 2131558783;

    public static final int dialog_choose_upload_video_type = 2131558784;

    public static final int dialog_choose_verify_type = 2131558785;

    public static final int dialog_crop_guide = 2131558797;

    public static final int dialog_custom_album_photo = 2131558798;

    public static final int dialog_edit_personality = 2131558809;

    public static final int dialog_gallery_photo = 2131558814;

    public static final int dialog_id_sample = 2131558818;

    public static final int dialog_payment_renew = 2131558833;

    public static final int dialog_profile_add_photo = 2131558840;

    public static final int dialog_profile_answer = 2131558841;

    public static final int dialog_quality_single_preview = 2131558843;

    public static final int dialog_stuff_info = 2131558853;

    public static final int dialog_verify_photo_tip = 2131558868;

    public static final int dialog_verify_photo_tip_new = 2131558869;

    public static final int dialog_vip_concierge = 2131558870;

    public static final int edit_profile_item = 2131558874;

    public static final int fragment_answered = 2131558895;

    public static final int fragment_authority_free_fragment = 2131558896;

    public static final int fragment_authority_gold_for_no_purchase = 2131558897;

    public static final int fragment_authority_not_gold_fragment = 2131558898;

    public static final int fragment_bisexual_tendency_question = 2131558901;

    public static final int fragment_bisexual_tendency_question_list = 2131558902;

    public static final int fragment_boost_record = 2131558904;

    public static final int fragment_complete_about = 2131558918;

    public static final int fragment_custom_photo = 2131558922;

    public static final int fragment_edit_profile = 2131558924;

    public static final int fragment_luxury_photo = 2131558934;

    public static final int fragment_manage_photo_access = 2131558936;

    public static final int fragment_me = 2131558937;

    public static final int fragment_me_content = 2131558938;

    public static final int fragment_pet_photo = 2131558947;

    public static final int fragment_photo_comment = 2131558948;

    public static final int fragment_private_photo = 2131558953;

    public static final int fragment_profile_comment = 2131558954;

    public static final int fragment_public_photo = 2131558955;

    public static final int fragment_question = 2131558956;

    public static final int fragment_record_video = 2131558957;

    public static final int fragment_show_off_your_pics = 2131558970;

    public static final int fragment_verify_bill = 2131558977;

    public static final int fragment_verify_id_info = 2131558979;

    public static final int frg_match_or_not = 2131558993;

    public static final int item_answer = 2131559060;

    public static final int item_answered_percentage = 2131559061;

    public static final int item_answered_preview = 2131559062;

    public static final int item_answered_question = 2131559063;

    public static final int item_answered_select = 2131559064;

    public static final int item_authority_free_in_free = 2131559068;

    public static final int item_authority_gold_in_free = 2131559069;

    public static final int item_authority_gold_in_gold = 2131559070;

    public static final int item_boost_record_layout = 2131559085;

    public static final int item_browse_gallery_photo = 2131559087;

    public static final int item_certificate_reason_tip = 2131559095;

    public static final int item_choose_tag = 2131559120;

    public static final int item_coins_spent_record = 2131559121;

    public static final int item_consult_advisor = 2131559131;

    public static final int item_crop_guide_banner = 2131559209;

    public static final int item_custom_choose_tag = 2131559211;

    public static final int item_edit_profile_photos_album = 2131559222;

    public static final int item_favorite_thing = 2131559224;

    public static final int item_first_date_idea_album_add = 2131559228;

    public static final int item_first_date_idea_category = 2131559229;

    public static final int item_first_date_idea_category_child = 2131559230;

    public static final int item_first_date_idea_photo = 2131559232;

    public static final int item_fun_question_answer = 2131559234;

    public static final int item_fun_question_slip_view = 2131559235;

    public static final int item_gallery_photo = 2131559239;

    public static final int item_grid_photo = 2131559242;

    public static final int item_manage_photo_access = 2131559260;

    public static final int item_manage_photos_album = 2131559261;

    public static final int item_me_upgrade_banner = 2131559263;

    public static final int item_me_upgrade_like_me_banner = 2131559264;

    public static final int item_me_upgrade_payment_activity_banner = 2131559265;

    public static final int item_me_upgrade_visitor_me_banner = 2131559266;

    public static final int item_member_request = 2131559267;

    public static final int item_my_profle_video_preview = 2131559287;

    public static final int item_my_social_media_badges = 2131559288;

    public static final int item_photo_album_add = 2131559308;

    public static final int item_photo_filter = 2131559319;

    public static final int item_pride_month_banner = 2131559327;

    public static final int item_profile_answer = 2131559330;

    public static final int item_profile_comment = 2131559335;

    public static final int item_profile_completion = 2131559336;

    public static final int item_profile_photo_comment = 2131559352;

    public static final int item_quality_single = 2131559372;

    public static final int item_question_categories = 2131559373;

    public static final int item_question_slip_view = 2131559374;

    public static final int item_saved_bookmark = 2131559398;

    public static final int item_shared_photo_access = 2131559420;

    public static final int item_specific_question_comment = 2131559430;

    public static final int item_specific_question_more = 2131559431;

    public static final int item_specific_questions = 2131559432;

    public static final int item_spotify_music = 2131559433;

    public static final int item_tab_authority = 2131559439;

    public static final int item_tab_me_app_center_list = 2131559441;

    public static final int item_user_profile_fun_questions = 2131559462;

    public static final int item_user_profile_ins_photos_child = 2131559463;

    public static final int item_user_profile_ins_photos_child_item = 2131559464;

    public static final int item_verification = 2131559468;

    public static final int item_verification_text = 2131559469;

    public static final int item_verify_income_photo = 2131559470;

    public static final int item_view_me_banner = 2131559471;

    public static final int layout_answered_empty = 2131559486;

    public static final int layout_bookmark_empty = 2131559495;

    public static final int layout_boost_record_empty = 2131559496;

    public static final int layout_boost_time_one = 2131559497;

    public static final int layout_boost_time_two = 2131559498;

    public static final int layout_coins_record_empty = 2131559519;

    public static final int layout_custom_album_guide = 2131559528;

    public static final int layout_edit_first_date_idea = 2131559538;

    public static final int layout_edit_instagram = 2131559539;

    public static final int layout_edit_profile_about_me = 2131559540;

    public static final int layout_edit_profile_about_my_life_goal = 2131559541;

    public static final int layout_edit_profile_about_my_match = 2131559542;

    public static final int layout_edit_profile_basics_info = 2131559543;

    public static final int layout_edit_profile_body_shape_story = 2131559544;

    public static final int layout_edit_profile_business_story = 2131559545;

    public static final int layout_edit_profile_center_title = 2131559546;

    public static final int layout_edit_profile_comments_on_my_profile = 2131559547;

    public static final int layout_edit_profile_condition = 2131559548;

    public static final int layout_edit_profile_connect_ins = 2131559549;

    public static final int layout_edit_profile_experience = 2131559550;

    public static final int layout_edit_profile_favorite_thing = 2131559551;

    public static final int layout_edit_profile_first_date_idea = 2131559552;

    public static final int layout_edit_profile_friendly_jokes = 2131559553;

    public static final int layout_edit_profile_headline = 2131559554;

    public static final int layout_edit_profile_hobbies = 2131559555;

    public static final int layout_edit_profile_ins_photos = 2131559556;

    public static final int layout_edit_profile_life_info = 2131559557;

    public static final int layout_edit_profile_looking_for_item = 2131559558;

    public static final int layout_edit_profile_main_info = 2131559559;

    public static final int layout_edit_profile_more_info = 2131559560;

    public static final int layout_edit_profile_music = 2131559561;

    public static final int layout_edit_profile_my_favorite = 2131559562;

    public static final int layout_edit_profile_my_preference = 2131559563;

    public static final int layout_edit_profile_personality = 2131559564;

    public static final int layout_edit_profile_question = 2131559565;

    public static final int layout_edit_profile_quote_story = 2131559566;

    public static final int layout_edit_profile_recommend_community = 2131559567;

    public static final int layout_edit_profile_specific_questions = 2131559568;

    public static final int layout_edit_profile_spotify_music = 2131559569;

    public static final int layout_edit_profile_verify_photo = 2131559570;

    public static final int layout_fun_question_answered = 2131559584;

    public static final int layout_fun_question_empty = 2131559585;

    public static final int layout_fun_question_view = 2131559586;

    public static final int layout_my_help_center = 2131559623;

    public static final int layout_my_volunteer_work = 2131559624;

    public static final int layout_photo_comment_empty_view = 2131559628;

    public static final int layout_private_empty_view = 2131559632;

    public static final int layout_profile_score_bubble = 2131559635;

    public static final int layout_question_empty = 2131559637;

    public static final int layout_question_view = 2131559639;

    public static final int layout_user_profile_alignment_pattern = 2131559666;

    public static final int layout_verify_guide_center_title = 2131559667;

    public static final int lcebreaker_item = 2131559672;

    public static final int manage_photo_tab_layout_title = 2131559679;

    public static final int manage_photo_tab_layout_title_with_scrollbar = 2131559680;

    public static final int pop_upload_failed = 2131559769;

    public static final int pop_upload_ing = 2131559770;

    public static final int pop_upload_photo = 2131559771;

    public static final int pop_upload_photo_success = 2131559772;

    public static final int pop_upload_success = 2131559773;

    public static final int popup_window_more = 2131559778;

    public static final int profile_comment_no_more = 2131559782;

    private layout() {
    }
  }

  public static final class string {
    public static final int Delete_photo_tip = 2131951626;

    public static final int EDIT_BASICS = 2131951627;

    public static final int Move_photo_to_private_album = 2131951631;

    public static final int Move_photo_to_public_album = 2131951632;

    public static final int Recent_Instagram_Photos = 2131951640;

    public static final int Relationship = 2131951641;

    public static final int VERIFY_BY_ID = 2131951653;

    public static final int VERIFY_NOW = 2131951654;

    public static final int VERIFY_NOW_ = 2131951655;

    public static final int VERIFY_NOW_BY_VIDEO = 2131951656;

    public static final int VERIFY_NOW_VIDEO = 2131951657;

    public static final int about_match = 2131951707;

    public static final int add_album_photos = 2131951730;

    public static final int add_custom_album_tip = 2131951734;

    public static final int add_ins_photo_tip = 2131951740;

    public static final int add_interests = 2131951741;

    public static final int add_interests_to_find_people_who_like_the_same_things = 2131951742;

    public static final int add_music = 2131951753;

    public static final int add_music_to_find_people_who_like_the_same_things = 2131951754;

    public static final int add_personality = 2131951756;

    public static final int add_personality_hint = 2131951757;

    public static final int add_public_or_private_or_luxury_photos = 2131951765;

    public static final int add_public_or_private_photos = 2131951766;

    public static final int add_video = 2131951769;

    public static final int ask_set_main_photo = 2131951895;

    public static final int at_least_x_seconds = 2131951897;

    public static final int authority_item_free_like = 2131951942;

    public static final int authority_item_free_message = 2131951943;

    public static final int authority_item_free_swipe = 2131951944;

    public static final int authority_item_free_wink = 2131951945;

    public static final int birthday = 2131952008;

    public static final int birthday_already_changed = 2131952009;

    public static final int bisexual_share_result = 2131952010;

    public static final int bisexual_tendency_question_back_content = 2131952011;

    public static final int bisexual_tendency_question_back_title = 2131952012;

    public static final int block_user_content = 2131952017;

    public static final int block_user_title = 2131952020;

    public static final int boost_again = 2131952028;

    public static final int boost_empty_msg = 2131952031;

    public static final int boost_empty_title = 2131952032;

    public static final int boost_left_one_time = 2131952035;

    public static final int boost_left_times = 2131952036;

    public static final int btn_accept = 2131952072;

    public static final int btn_accept_lowercase = 2131952074;

    public static final int btn_decline = 2131952080;

    public static final int btn_decline_lowercase = 2131952081;

    public static final int btn_declined = 2131952082;

    public static final int btn_forgot_password = 2131952083;

    public static final int btn_retry = 2131952087;

    public static final int btn_revoke = 2131952088;

    public static final int btn_upload = 2131952092;

    public static final int button_skip = 2131952095;

    public static final int button_upgrade = 2131952096;

    public static final int camera_error = 2131952108;

    public static final int capture_from_camera = 2131952138;

    public static final int cartoonize_photo = 2131952140;

    public static final int change_main_photo = 2131952201;

    public static final int choose_verify_type_title = 2131952258;

    public static final int content_record_permission_dialog = 2131952346;

    public static final int content_verify_email_success_dialog = 2131952348;

    public static final int crop_photo = 2131952377;

    public static final int default_photo = 2131952387;

    public static final int del_photo_access = 2131952389;

    public static final int delete_photo = 2131952403;

    public static final int delete_request = 2131952406;

    public static final int description_info = 2131952409;

    public static final int detail_content_verify_id_1 = 2131952412;

    public static final int detail_content_verify_id_2 = 2131952413;

    public static final int detail_content_verify_id_3 = 2131952414;

    public static final int detail_title_verify_id = 2131952415;

    public static final int edit_birthday_tip = 2131952479;

    public static final int edit_birthday_title = 2131952480;

    public static final int edit_caption_hint = 2131952482;

    public static final int edit_interests = 2131952484;

    public static final int edit_music = 2131952485;

    public static final int edit_personality = 2131952486;

    public static final int edit_photo = 2131952487;

    public static final int edit_profile_about_me = 2131952488;

    public static final int edit_profile_about_my_match = 2131952490;

    public static final int edit_profile_experience_condition = 2131952500;

    public static final int edit_profile_experience_condition_hint = 2131952501;

    public static final int edit_profile_preview = 2131952506;

    public static final int email_verified = 2131952517;

    public static final int empty_title = 2131952543;

    public static final int enter_code = 2131952548;

    public static final int free = 2131952669;

    public static final int full_name_on_id = 2131952675;

    public static final int full_name_on_id_is_required = 2131952676;

    public static final int fun_question_blank_unanswered = 2131952678;

    public static final int get_verify_photo = 2131952683;

    public static final int go_to_settings = 2131952688;

    public static final int hello_blank_fragment = 2131952724;

    public static final int hint_change_name = 2131952747;

    public static final int hint_delete_tags = 2131952752;

    public static final int hint_first_date_ideas = 2131952755;

    public static final int hint_help_center = 2131952757;

    public static final int hint_profile_about_match = 2131952769;

    public static final int hint_profile_about_me = 2131952770;

    public static final int hint_profile_experience = 2131952771;

    public static final int hint_search_music = 2131952776;

    public static final int hint_volunteer_work = 2131952777;

    public static final int id_sample = 2131952789;

    public static final int image_arrow_description = 2131952792;

    public static final int import_photo_instagram = 2131952800;

    public static final int instagram_app_secret = 2131952817;

    public static final int instagram_client_id = 2131952818;

    public static final int instagram_oauth = 2131952819;

    public static final int label_COINS = 2131952850;

    public static final int label_CONTINUE = 2131952851;

    public static final int label_Reactivate_Now_tip = 2131952865;

    public static final int label_Settings = 2131952868;

    public static final int label_TM = 2131952870;

    public static final int label_UPLOAD = 2131952872;

    public static final int label_account_verification = 2131952882;

    public static final int label_account_verified = 2131952883;

    public static final int label_active = 2131952884;

    public static final int label_add = 2131952886;

    public static final int label_add_custom_album = 2131952896;

    public static final int label_add_custom_album_content = 2131952897;

    public static final int label_add_more_info_tip = 2131952907;

    public static final int label_age_range = 2131952930;

    public static final int label_already_certified = 2131952940;

    public static final int label_already_verified = 2131952941;

    public static final int label_also_verify_photo = 2131952942;

    public static final int label_am_i_bisexual = 2131952943;

    public static final int label_answer = 2131952954;

    public static final int label_answered_question = 2131952956;

    public static final int label_app_center = 2131952962;

    public static final int label_app_center_empty_tip = 2131952963;

    public static final int label_app_experience_feedback_bonus = 2131952967;

    public static final int label_astrological_sign = 2131952975;

    public static final int label_authority_gold_tip = 2131952981;

    public static final int label_balance_coin = 2131952988;

    public static final int label_balance_coins = 2131952989;

    public static final int label_bike_type = 2131953039;

    public static final int label_bisexual_main = 2131953042;

    public static final int label_bisexual_question = 2131953043;

    public static final int label_bisexual_start_tip = 2131953044;

    public static final int label_bisexual_straight = 2131953045;

    public static final int label_bisexual_tendency_quiz = 2131953046;

    public static final int label_body_type = 2131953059;

    public static final int label_boost_ten_views = 2131953062;

    public static final int label_boost_time = 2131953063;

    public static final int label_boost_times = 2131953064;

    public static final int label_buy_coins = 2131953068;

    public static final int label_buy_coins_now = 2131953073;

    public static final int label_canceled = 2131953084;

    public static final int label_car_owner = 2131953086;

    public static final int label_category = 2131953088;

    public static final int label_certificate_choose_name = 2131953091;

    public static final int label_certificate_more_option = 2131953092;

    public static final int label_certificate_real_name = 2131953093;

    public static final int label_certificate_saved = 2131953094;

    public static final int label_certificate_show_avatar = 2131953095;

    public static final int label_certificate_tip = 2131953096;

    public static final int label_certificate_tip_no_real_name = 2131953097;

    public static final int label_certificate_user_name = 2131953098;

    public static final int label_certified = 2131953099;

    public static final int label_certified_millionaire = 2131953103;

    public static final int label_certified_millionaires = 2131953104;

    public static final int label_certified_millionaires_become = 2131953105;

    public static final int label_change_username = 2131953112;

    public static final int label_choose_favorite_music = 2131953146;

    public static final int label_city = 2131953151;

    public static final int label_click_to_check_certificate = 2131953152;

    public static final int label_click_to_view = 2131953154;

    public static final int label_coin_left = 2131953160;

    public static final int label_coins_left = 2131953162;

    public static final int label_coins_spent = 2131953163;

    public static final int label_comment_on_my_profile = 2131953166;

    public static final int label_comment_title = 2131953167;

    public static final int label_consult_advisor = 2131953179;

    public static final int label_contact = 2131953180;

    public static final int label_contact_us = 2131953181;

    public static final int label_crop_guide0 = 2131953188;

    public static final int label_crop_guide1 = 2131953189;

    public static final int label_crop_guide_sub0 = 2131953190;

    public static final int label_crop_guide_sub1 = 2131953191;

    public static final int label_current_username = 2131953195;

    public static final int label_custom_album_empty_tip = 2131953196;

    public static final int label_custom_album_limit_upgrade = 2131953197;

    public static final int label_custom_favorite_hint = 2131953198;

    public static final int label_custom_occupation_hint = 2131953199;

    public static final int label_custom_tags = 2131953200;

    public static final int label_customize_tags = 2131953204;

    public static final int label_dating = 2131953205;

    public static final int label_delete_custom_album = 2131953218;

    public static final int label_detailed_address = 2131953225;

    public static final int label_dialog_renew_bottom_tip = 2131953231;

    public static final int label_dialog_renew_left_day_tip = 2131953232;

    public static final int label_dialog_renew_left_one_day_tip = 2131953233;

    public static final int label_dialog_renew_left_zero_day_tip = 2131953234;

    public static final int label_dialog_renew_not_now = 2131953235;

    public static final int label_dialog_renew_title = 2131953236;

    public static final int label_dialog_renew_until_day_tip = 2131953237;

    public static final int label_dialog_renew_until_day_tip_new = 2131953238;

    public static final int label_distance = 2131953257;

    public static final int label_do_not_anthem = 2131953260;

    public static final int label_do_not_remind_me = 2131953261;

    public static final int label_drinking = 2131953266;

    public static final int label_edit = 2131953267;

    public static final int label_edit_custom_album = 2131953269;

    public static final int label_edit_photo_tip = 2131953275;

    public static final int label_edit_profile = 2131953276;

    public static final int label_edit_profile_tip = 2131953277;

    public static final int label_education = 2131953278;

    public static final int label_ethnicity = 2131953291;

    public static final int label_exit = 2131953297;

    public static final int label_exit_anyway = 2131953298;

    public static final int label_expired = 2131953300;

    public static final int label_eyes_color = 2131953301;

    public static final int label_face_not_detect = 2131953302;

    public static final int label_favorite_thing_hint = 2131953306;

    public static final int label_first_date_idea_hint = 2131953312;

    public static final int label_first_name = 2131953317;

    public static final int label_first_name_new = 2131953318;

    public static final int label_fun_question = 2131953327;

    public static final int label_gender = 2131953358;

    public static final int label_genders = 2131953359;

    public static final int label_get_the_badge = 2131953363;

    public static final int label_gold_expires_tip = 2131953364;

    public static final int label_gold_left_1_day_tip = 2131953365;

    public static final int label_gold_left_day_tip = 2131953366;

    public static final int label_gold_renew_tip = 2131953367;

    public static final int label_grace_period = 2131953370;

    public static final int label_guide_record_video_tip_contact_us = 2131953372;

    public static final int label_guide_record_video_tip_one = 2131953373;

    public static final int label_guide_record_video_tip_two = 2131953374;

    public static final int label_guidelines = 2131953387;

    public static final int label_hair_color = 2131953388;

    public static final int label_have_children = 2131953396;

    public static final int label_have_pets = 2131953397;

    public static final int label_height = 2131953399;

    public static final int label_hide_profile = 2131953415;

    public static final int label_hobbies_pending_tips = 2131953419;

    public static final int label_how_to_because_certify_info = 2131953429;

    public static final int label_identity = 2131953430;

    public static final int label_important_verification_tip = 2131953431;

    public static final int label_in_anyWhere = 2131953432;

    public static final int label_info = 2131953437;

    public static final int label_intimacy = 2131953443;

    public static final int label_kinks = 2131953464;

    public static final int label_languages = 2131953466;

    public static final int label_languages_sub_title = 2131953467;

    public static final int label_last_name = 2131953468;

    public static final int label_last_name_new = 2131953469;

    public static final int label_leave = 2131953471;

    public static final int label_life_info = 2131953484;

    public static final int label_lifestyle = 2131953485;

    public static final int label_like_each_other = 2131953487;

    public static final int label_link_error_tip = 2131953491;

    public static final int label_living_with = 2131953499;

    public static final int label_location = 2131953501;

    public static final int label_location_update_failure = 2131953503;

    public static final int label_location_updated = 2131953504;

    public static final int label_looking_for = 2131953508;

    public static final int label_looking_for_title = 2131953510;

    public static final int label_main_photo_required = 2131953513;

    public static final int label_main_photo_required_content = 2131953514;

    public static final int label_match_role = 2131953526;

    public static final int label_membership_expired_tip = 2131953531;

    public static final int label_more_info = 2131953552;

    public static final int label_music = 2131953561;

    public static final int label_my_basics = 2131953564;

    public static final int label_my_preference_tip = 2131953586;

    public static final int label_net_worth = 2131953589;

    public static final int label_no_photo = 2131953603;

    public static final int label_no_pride_for_me = 2131953604;

    public static final int label_no_spent_record = 2131953607;

    public static final int label_note = 2131953616;

    public static final int label_note_title = 2131953617;

    public static final int label_occupation = 2131953624;

    public static final int label_offer_ends_in = 2131953625;

    public static final int label_or = 2131953638;

    public static final int label_pay_less_now = 2131953647;

    public static final int label_pending_upper = 2131953662;

    public static final int label_personality = 2131953664;

    public static final int label_phone_number = 2131953668;

    public static final int label_photo = 2131953670;

    public static final int label_photo_filter_discard = 2131953671;

    public static final int label_photo_filter_discard_tips = 2131953672;

    public static final int label_photo_filter_tips = 2131953673;

    public static final int label_photo_verified = 2131953676;

    public static final int label_photo_verify_info = 2131953677;

    public static final int label_play_my_special_question_game = 2131953682;

    public static final int label_political_beliefs = 2131953684;

    public static final int label_popular_spotify = 2131953687;

    public static final int label_positive_for = 2131953688;

    public static final int label_preferences = 2131953697;

    public static final int label_premium_membership = 2131953701;

    public static final int label_preview_profile = 2131953705;

    public static final int label_pride = 2131953707;

    public static final int label_pride_month_banner_content_one = 2131953708;

    public static final int label_pride_month_banner_content_three = 2131953709;

    public static final int label_pride_month_banner_content_two = 2131953710;

    public static final int label_pride_month_banner_title = 2131953711;

    public static final int label_primary = 2131953712;

    public static final int label_private_photo_access_tip = 2131953717;

    public static final int label_private_photo_request_tip = 2131953718;

    public static final int label_privileges_tip = 2131953719;

    public static final int label_profile_comment_title = 2131953721;

    public static final int label_profile_edit = 2131953722;

    public static final int label_profile_half_price_tip = 2131953725;

    public static final int label_promo_code_invalid = 2131953731;

    public static final int label_public_photo_request = 2131953733;

    public static final int label_quality_single = 2131953736;

    public static final int label_quality_single_academic_degree = 2131953737;

    public static final int label_quality_single_credit_score = 2131953738;

    public static final int label_quality_single_professional_licenses = 2131953740;

    public static final int label_quality_single_work_experience = 2131953741;

    public static final int label_quiz_result = 2131953747;

    public static final int label_random = 2131953750;

    public static final int label_reactive = 2131953756;

    public static final int label_reactive_now = 2131953757;

    public static final int label_reanswer = 2131953759;

    public static final int label_relation = 2131953772;

    public static final int label_relationships = 2131953774;

    public static final int label_religion = 2131953775;

    public static final int label_remind = 2131953776;

    public static final int label_renew_tip = 2131953781;

    public static final int label_renew_tip_today = 2131953782;

    public static final int label_restore = 2131953803;

    public static final int label_restore_content = 2131953804;

    public static final int label_restore_title = 2131953807;

    public static final int label_results = 2131953808;

    public static final int label_retake = 2131953809;

    public static final int label_return_to_your_profile = 2131953812;

    public static final int label_riding_habits = 2131953817;

    public static final int label_save_and_share = 2131953825;

    public static final int label_save_big = 2131953826;

    public static final int label_save_end_from = 2131953829;

    public static final int label_save_end_title = 2131953830;

    public static final int label_save_now_underline = 2131953833;

    public static final int label_save_up = 2131953834;

    public static final int label_saved_posts = 2131953835;

    public static final int label_select = 2131953849;

    public static final int label_share_feelings = 2131953864;

    public static final int label_show_only_to_premium_members = 2131953874;

    public static final int label_smoking = 2131953894;

    public static final int label_spend_coins_view_user = 2131953905;

    public static final int label_spent_record = 2131953906;

    public static final int label_start_dating = 2131953908;

    public static final int label_state_province = 2131953912;

    public static final int label_stay = 2131953913;

    public static final int label_submit = 2131953927;

    public static final int label_tag_choose_tip = 2131953935;

    public static final int label_take_photo = 2131953936;

    public static final int label_they_match = 2131953941;

    public static final int label_transgender = 2131953944;

    public static final int label_try_again = 2131953949;

    public static final int label_undo = 2131953959;

    public static final int label_unhide_profile = 2131953961;

    public static final int label_update_certificate = 2131953970;

    public static final int label_update_location = 2131953972;

    public static final int label_upload = 2131953993;

    public static final int label_upload_id = 2131953994;

    public static final int label_upload_identity = 2131953995;

    public static final int label_upload_more = 2131953998;

    public static final int label_upload_more_custom_album = 2131953999;

    public static final int label_upload_more_luxury = 2131954000;

    public static final int label_upload_more_luxury_sub = 2131954001;

    public static final int label_upload_more_pet = 2131954002;

    public static final int label_upload_more_pet_sub = 2131954003;

    public static final int label_upload_more_private = 2131954004;

    public static final int label_upload_more_private_tips = 2131954005;

    public static final int label_upload_photo_tips = 2131954008;

    public static final int label_upload_same_photo_tip = 2131954009;

    public static final int label_upload_video = 2131954010;

    public static final int label_user_unavailable_tip = 2131954016;

    public static final int label_username = 2131954017;

    public static final int label_verification_for_more = 2131954022;

    public static final int label_verification_tips = 2131954023;

    public static final int label_verification_tips_content = 2131954024;

    public static final int label_verification_tips_content_couple = 2131954025;

    public static final int label_verifications_email = 2131954026;

    public static final int label_verifications_photo = 2131954027;

    public static final int label_verified = 2131954028;

    public static final int label_verified_email = 2131954029;

    public static final int label_verify_already = 2131954032;

    public static final int label_verify_by_id = 2131954033;

    public static final int label_verify_by_id_and_video = 2131954034;

    public static final int label_verify_by_id_or_video = 2131954035;

    public static final int label_verify_by_id_tip = 2131954036;

    public static final int label_verify_by_self_video = 2131954038;

    public static final int label_verify_by_self_video_super = 2131954039;

    public static final int label_verify_by_self_video_super_tips = 2131954040;

    public static final int label_verify_by_self_video_tips = 2131954041;

    public static final int label_verify_by_selfie = 2131954042;

    public static final int label_verify_by_selfie_note = 2131954043;

    public static final int label_verify_by_selfie_tip = 2131954044;

    public static final int label_verify_by_selfie_title = 2131954045;

    public static final int label_verify_by_video = 2131954046;

    public static final int label_verify_by_video_or_id = 2131954047;

    public static final int label_verify_by_video_or_id_tip = 2131954048;

    public static final int label_verify_by_video_or_id_tip_title = 2131954049;

    public static final int label_verify_by_video_or_id_tip_year = 2131954050;

    public static final int label_verify_credit_score_tip = 2131954051;

    public static final int label_verify_email = 2131954052;

    public static final int label_verify_email_address = 2131954053;

    public static final int label_verify_email_down = 2131954054;

    public static final int label_verify_email_success = 2131954055;

    public static final int label_verify_get_email_verified = 2131954056;

    public static final int label_verify_income_step_1 = 2131954059;

    public static final int label_verify_income_step_2 = 2131954060;

    public static final int label_verify_income_title = 2131954061;

    public static final int label_verify_more_content = 2131954062;

    public static final int label_verify_more_content_m = 2131954063;

    public static final int label_verify_more_title = 2131954064;

    public static final int label_verify_more_title_m = 2131954065;

    public static final int label_verify_my_photo = 2131954066;

    public static final int label_verify_name = 2131954067;

    public static final int label_verify_note_content = 2131954068;

    public static final int label_verify_note_content1 = 2131954069;

    public static final int label_verify_photo = 2131954070;

    public static final int label_verify_photo_method_detail = 2131954072;

    public static final int label_verify_photo_method_detail1 = 2131954073;

    public static final int label_verify_photo_method_millionaire = 2131954074;

    public static final int label_verify_photo_method_tip = 2131954075;

    public static final int label_verify_photo_tip = 2131954077;

    public static final int label_verify_quality_issued_title = 2131954078;

    public static final int label_verify_quality_single_tip1 = 2131954079;

    public static final int label_verify_quality_single_tip2 = 2131954080;

    public static final int label_verify_quality_single_tp1 = 2131954081;

    public static final int label_verify_quality_single_tp2 = 2131954082;

    public static final int label_verify_quality_single_tp3 = 2131954083;

    public static final int label_verify_quite_content = 2131954084;

    public static final int label_verify_quite_title = 2131954085;

    public static final int label_verify_still_not = 2131954088;

    public static final int label_verify_take_photo_tip = 2131954089;

    public static final int label_verify_update_email = 2131954090;

    public static final int label_verify_video_tip_one = 2131954093;

    public static final int label_verify_video_tip_two = 2131954094;

    public static final int label_verify_with_selfie_video = 2131954095;

    public static final int label_video_is_uploading = 2131954098;

    public static final int label_video_verify_tip_one = 2131954099;

    public static final int label_video_verify_tip_three = 2131954100;

    public static final int label_video_verify_tip_two = 2131954101;

    public static final int label_video_verify_tips = 2131954102;

    public static final int label_view_instructions = 2131954106;

    public static final int label_view_liked_me = 2131954107;

    public static final int label_view_viewed_me = 2131954111;

    public static final int label_want_children = 2131954122;

    public static final int label_why_need_do_this = 2131954130;

    public static final int label_why_verify_content_five = 2131954131;

    public static final int label_why_verify_content_five_according = 2131954132;

    public static final int label_why_verify_content_five_url = 2131954133;

    public static final int label_why_verify_content_four = 2131954134;

    public static final int label_why_verify_content_one = 2131954135;

    public static final int label_why_verify_content_three = 2131954136;

    public static final int label_why_verify_content_two = 2131954137;

    public static final int label_why_verify_multimillionaire_content_five = 2131954138;

    public static final int label_why_verify_multimillionaire_content_four = 2131954139;

    public static final int label_why_verify_multimillionaire_content_one = 2131954140;

    public static final int label_why_verify_multimillionaire_content_six = 2131954141;

    public static final int label_why_verify_multimillionaire_content_three = 2131954142;

    public static final int label_why_verify_multimillionaire_content_two = 2131954143;

    public static final int label_why_verify_multimillionaire_title = 2131954144;

    public static final int label_why_verify_multimillionaire_title_five = 2131954145;

    public static final int label_why_verify_multimillionaire_title_four = 2131954146;

    public static final int label_why_verify_multimillionaire_title_one = 2131954147;

    public static final int label_why_verify_multimillionaire_title_six = 2131954148;

    public static final int label_why_verify_multimillionaire_title_three = 2131954149;

    public static final int label_why_verify_multimillionaire_title_two = 2131954150;

    public static final int label_why_verify_title = 2131954151;

    public static final int label_why_verify_title_five = 2131954152;

    public static final int label_why_verify_title_four = 2131954153;

    public static final int label_why_verify_title_one = 2131954154;

    public static final int label_why_verify_title_three = 2131954155;

    public static final int label_why_verify_title_two = 2131954156;

    public static final int label_within_this_country = 2131954163;

    public static final int label_you_are_probably_straight = 2131954168;

    public static final int label_you_might_be_bisexual = 2131954170;

    public static final int label_you_might_be_questioning = 2131954171;

    public static final int label_your_email_address = 2131954172;

    public static final int label_your_phone_number = 2131954175;

    public static final int label_your_photo = 2131954176;

    public static final int lable_kinks1 = 2131954177;

    public static final int leave_page_content = 2131954183;

    public static final int leave_page_title = 2131954184;

    public static final int leave_question_page_content = 2131954185;

    public static final int limit_count_volunteer_work = 2131954193;

    public static final int looking_for_required = 2131954217;

    public static final int looking_for_upper = 2131954218;

    public static final int luxury_album = 2131954219;

    public static final int make_private = 2131954236;

    public static final int make_public = 2131954237;

    public static final int manage_access = 2131954238;

    public static final int manage_access_request_empty = 2131954239;

    public static final int manage_access_request_empty_sub = 2131954240;

    public static final int manage_access_request_time = 2131954241;

    public static final int manage_access_request_to_search = 2131954242;

    public static final int manage_photo_request_empty_sub = 2131954244;

    public static final int me_fragment_banner_upgrade = 2131954282;

    public static final int mobile_number_verified = 2131954331;

    public static final int more = 2131954350;

    public static final int msg_profile_stuff_tips = 2131954383;

    public static final int my_boost_page_tip = 2131954451;

    public static final int my_favorite_music = 2131954455;

    public static final int my_hobbies_interests = 2131954459;

    public static final int my_personality = 2131954463;

    public static final int my_premium_privileges = 2131954464;

    public static final int my_topic_chatrooms = 2131954468;

    public static final int new_tips_info_millionaire_verify = 2131954489;

    public static final int new_tips_info_verfy_id_1 = 2131954490;

    public static final int new_tips_info_verify_id_1 = 2131954491;

    public static final int new_tips_info_verify_id_2 = 2131954492;

    public static final int new_tips_info_verify_id_3 = 2131954493;

    public static final int new_tips_info_verify_id_4 = 2131954494;

    public static final int next_get_boost_date_plural = 2131954498;

    public static final int next_get_boost_date_singular = 2131954499;

    public static final int no_photo_comments = 2131954526;

    public static final int non_compliance = 2131954538;

    public static final int note_info_verify_id = 2131954547;

    public static final int pending = 2131954629;

    public static final int pending_photo_as_main_photo_tips = 2131954630;

    public static final int permission_request = 2131954645;

    public static final int pet_album = 2131954650;

    public static final int photo_verified = 2131954656;

    public static final int photos_album_tile = 2131954657;

    public static final int please_choose_a_primary_photo = 2131954660;

    public static final int post_a_profile_comment = 2131954666;

    public static final int private_album = 2131954694;

    public static final int private_album_requests = 2131954695;

    public static final int private_album_requests_size_change = 2131954696;

    public static final int privileges_for_premium_members_only = 2131954704;

    public static final int profile_author = 2131954707;

    public static final int profile_boost_banner_content = 2131954710;

    public static final int profile_boost_banner_title = 2131954711;

    public static final int profile_only_complete_rate = 2131954721;

    public static final int profile_school = 2131954726;

    public static final int profile_school_hint = 2131954727;

    public static final int profile_score_complete_rate = 2131954728;

    public static final int public_album = 2131954735;

    public static final int public_album_requests = 2131954736;

    public static final int public_album_requests_size_change = 2131954737;

    public static final int question_blank_answer = 2131954742;

    public static final int question_blank_answer_detail = 2131954743;

    public static final int question_blank_answer_tips = 2131954744;

    public static final int question_blank_unanswered = 2131954745;

    public static final int question_btn_answer = 2131954746;

    public static final int question_btn_answer_questions = 2131954747;

    public static final int question_btn_skip = 2131954748;

    public static final int question_btn_unSKip = 2131954749;

    public static final int question_button_answer_questions = 2131954750;

    public static final int question_categories = 2131954751;

    public static final int question_game_title = 2131954752;

    public static final int question_tips_answer = 2131954753;

    public static final int question_tips_answer_again = 2131954754;

    public static final int question_title = 2131954755;

    public static final int question_title_answer = 2131954756;

    public static final int question_title_unanswer = 2131954757;

    public static final int re_upload_photo = 2131954771;

    public static final int record = 2131954784;

    public static final int record_boost_left_one_time = 2131954785;

    public static final int record_boost_left_times = 2131954786;

    public static final int record_boost_left_zero_time = 2131954787;

    public static final int record_video_guide_note = 2131954788;

    public static final int record_video_guide_one = 2131954789;

    public static final int record_video_guide_tip = 2131954790;

    public static final int record_video_guide_tip_man = 2131954791;

    public static final int record_video_guide_tip_woman = 2131954792;

    public static final int record_video_guide_two = 2131954793;

    public static final int record_video_step_one = 2131954794;

    public static final int record_video_step_three = 2131954795;

    public static final int record_video_step_two = 2131954796;

    public static final int request_upload_tips = 2131954839;

    public static final int resend_code_enable = 2131954841;

    public static final int resend_code_enable_normal = 2131954842;

    public static final int share_and_invite_others_to_answer = 2131955039;

    public static final int shared_photo_empty_sub = 2131955047;

    public static final int shared_photo_request_empty = 2131955048;

    public static final int stop = 2131955135;

    public static final int string_answer_now = 2131955160;

    public static final int string_answer_now_no_count = 2131955161;

    public static final int string_answer_tips = 2131955162;

    public static final int string_answered_questions = 2131955163;

    public static final int string_answered_questions_no_count = 2131955164;

    public static final int string_categories = 2131955170;

    public static final int string_coins = 2131955172;

    public static final int string_million_tip_first = 2131955175;

    public static final int string_million_tip_second = 2131955176;

    public static final int string_million_tip_third = 2131955177;

    public static final int string_my_answered = 2131955184;

    public static final int string_my_premium = 2131955185;

    public static final int string_my_premium_for_gold = 2131955186;

    public static final int string_my_premium_title = 2131955187;

    public static final int string_my_upscale_wedding = 2131955188;

    public static final int string_verifications = 2131955194;

    public static final int string_verify_reason = 2131955195;

    public static final int string_view_answered_question = 2131955196;

    public static final int string_who_fave = 2131955197;

    public static final int sub_no_photo = 2131955198;

    public static final int text_photo_verified = 2131955278;

    public static final int there_will_be_brand_new_premium_features_soon = 2131955289;

    public static final int tip_album_content = 2131955301;

    public static final int tip_manage_photos = 2131955321;

    public static final int tips_all_photo_count = 2131955339;

    public static final int tips_clear_answered_question = 2131955345;

    public static final int tips_consult_advisor = 2131955352;

    public static final int tips_info_kept_confidential = 2131955368;

    public static final int tips_info_verify_id_1 = 2131955369;

    public static final int tips_info_verify_id_2 = 2131955370;

    public static final int tips_info_verify_id_3 = 2131955371;

    public static final int tips_limit_volunteer_work = 2131955379;

    public static final int tips_luxury_count = 2131955380;

    public static final int tips_nickname_length_requested = 2131955382;

    public static final int tips_pet_count = 2131955397;

    public static final int tips_private_count = 2131955401;

    public static final int tips_resend_code = 2131955407;

    public static final int tips_single_luxury_count = 2131955414;

    public static final int tips_single_pet_count = 2131955415;

    public static final int tips_single_photo_count = 2131955416;

    public static final int tips_single_private_count = 2131955417;

    public static final int tips_upgrade_for_add_tags = 2131955421;

    public static final int tips_verify_code_request = 2131955424;

    public static final int title_record_permission_dialog = 2131955442;

    public static final int title_spent_record = 2131955458;

    public static final int title_volunteer_work_photos = 2131955463;

    public static final int update_your_email_address = 2131955525;

    public static final int upload_failed = 2131955539;

    public static final int upload_from_gallery = 2131955540;

    public static final int upload_luxury_photos = 2131955541;

    public static final int upload_pet_photos = 2131955545;

    public static final int upload_photos = 2131955552;

    public static final int upload_s = 2131955555;

    public static final int upload_successfully = 2131955556;

    public static final int uploaded_photo_successfully = 2131955559;

    public static final int uploaded_successfully = 2131955560;

    public static final int uploading_photos = 2131955561;

    public static final int verification_tip = 2131955582;

    public static final int verify_email_by_code = 2131955588;

    public static final int verify_email_send = 2131955589;

    public static final int verify_email_tip = 2131955590;

    public static final int verify_failed = 2131955591;

    public static final int verify_income = 2131955592;

    public static final int verify_income_content = 2131955593;

    public static final int verify_photo = 2131955595;

    public static final int verify_photo_title = 2131955596;

    public static final int verify_video = 2131955600;

    public static final int verify_video_submit_success = 2131955601;

    public static final int verify_video_success_tip = 2131955602;

    public static final int video_action_tip_look = 2131955604;

    public static final int video_action_tip_turn_left = 2131955605;

    public static final int video_action_tip_turn_right = 2131955606;

    public static final int video_record_no_face = 2131955613;

    public static final int video_record_saying = 2131955614;

    public static final int video_record_to_begin = 2131955615;

    public static final int video_retry = 2131955616;

    public static final int video_review_tip = 2131955617;

    public static final int video_submit = 2131955618;

    public static final int video_upload = 2131955620;

    public static final int website_home = 2131955648;

    public static final int your_current_username = 2131955696;

    public static final int your_new_username = 2131955698;

    private string() {
    }
  }

  public static final class style {
    public static final int CheckBoxLabel = 2132017468;

    public static final int EditPhotoDialogPopWinAnimStyleRight = 2132017484;

    public static final int Question = 2132017574;

    public static final int Question_Answer = 2132017575;

    public static final int Question_Button = 2132017576;

    public static final int Question_Button_Answer = 2132017577;

    public static final int Question_Empty = 2132017578;

    public static final int Question_Empty_TextView = 2132017579;

    public static final int Question_ListView = 2132017580;

    public static final int TopTipsText = 2132018063;

    public static final int UploadPop = 2132018065;

    public static final int UserCenter = 2132018066;

    public static final int UserCenter_FlowLayout = 2132018067;

    public static final int style_edit_profile_arrow = 2132018461;

    public static final int style_edit_profile_constraint = 2132018462;

    public static final int style_edit_profile_content = 2132018463;

    public static final int style_edit_profile_title = 2132018464;

    private style() {
    }
  }

  public static final class styleable {
    public static final int[] EditProfileItemLayout;

    public static final int EditProfileItemLayout_edit_profile_title = 0;

    public static final int EditProfileItemLayout_edit_profile_title_icon = 1;

    public static final int EditProfileItemLayout_need_show_gold_icon = 2;

    static {
      EditProfileItemLayout = new int[] {
          0x7f040292, 0x7f040293, 0x7f0404fc
      };
    }

    private styleable() {
    }
  }
}
