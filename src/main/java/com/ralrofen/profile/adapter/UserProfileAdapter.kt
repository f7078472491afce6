/*
 * Drives a profile screen list in which each row is a string type key and a section provider draws
 * the rows of its key. The init block registers the providers, with boolean resource flags
 * deciding which ones are registered. initAdapterData rebuilds the ordered key list, replays
 * insertions recorded by the insertType methods, pushes current values into the providers and
 * hands the list to setList. The update methods change userEntity or a provider and then refresh
 * the first row whose key matches, found in data. Clicks and section actions go back to the host
 * through the constructor's callbacks.
 */
package com.ralrofen.profile.adapter

import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.R as CommonR
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.data.entity.BaseUserStatusEntity
import com.ralrofen.common.data.entity.ProfileVideoEntity
import com.ralrofen.common.event.ProfileCommentEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.router.goPlayVideo
import com.ralrofen.libs.extend.boolean__4
import com.ralrofen.profile.R

/**
 * Constructor callbacks are the host's hooks for row actions; isMyProfile decides at construction
 * whether the private note section is registered and whether key "37" is listed.
 */
class UserProfileAdapter constructor(
    private val lifecycleOwner: LifecycleOwner,
    private var pageFrom: String? = null,
    var isPreview: Boolean = false,
    var requestProfileSuccess: Boolean = false,
    var shareMyPrivateAlbum: (() -> Unit)? = null,
    var unblock: ((() -> Unit) -> Unit)? = null,
    var firstIdeaLike: (String, Boolean) -> Unit,
    var showPhotoAlbum: ((Int, Int) -> Unit)? = null,
    var isMyProfile: Boolean = false,
    var privateNote: (() -> Unit)? = null
) : UserProfileBaseAdapter() {

    private val userProfileTopSpaceProvider by lazy { UserProfileTopSpaceProvider() }
    /**
     * pageFrom and isPreview are passed once, when init first touches this property; later changes
     * reach the provider only through the setters in setPageFrom and initAdapterData.
     */
    private val userProfileIdentityInfoProvider by lazy { UserProfileIdentityInfoProvider(pageFrom, isPreview) }
    private val userProfileSocialMediaProvider by lazy { UserProfileSocialMediaProvider() }
    private val userProfileBasicInfoProvider by lazy { UserProfileBasicInfoProvider() }
    private val userProfileAboutMeProvider by lazy { UserProfileAboutMeProvider() }
    /**
     * The unblock value current at creation is handed over, so assigning a new unblock after
     * construction does not reach this provider, nor the fun questions or posts providers.
     */
    private val userProfileFriendlyJokesProvider by lazy {
        UserProfileFriendlyJokesProvider().apply {
            setUnblockCallback(unblock)
        }
    }
    private val userProfileUserinfoListProvider by lazy { UserInfoListProvider() }
    private val userProfileBusinessStoryProvider by lazy { UserProfileBusinessStoryProvider() }
    private val userProfileFlowAndContentProvider by lazy { UserProfileFlowAndContentProvider(isMyProfile) }
    private val userProfileFlowProvider by lazy { UserProfileFlowProvider(isMyProfile) }
    private val userProfileSpotifyMusicProvider by lazy { UserProfileSpotifyMusicProvider(lifecycleOwner) }
    private val userProfileMyPreferencesProvider by lazy { UserProfileMyPreferencesProvider() }
    private val userProfileFavoriteThingsProvider by lazy { UserProfileFavoriteThingsProvider() }
    private val userProfileHelpCenterProvider by lazy { UserProfileHelpCenterProvider() }
    private val userProfileFirstIdeaProvider by lazy { UserProfileFirstIdeaProvider(firstIdeaLike) }
    private val userProfileVolunteerWorkProvider by lazy { UserProfileVolunteerProvider() }
    private val userProfileInsPhotosProvider by lazy { UserProfileInsPhotosProvider() }
    private val userProfileFunQuestionsProvider by lazy {
        UserProfileFunQuestionsProvider().apply {
            setUnblockCallback(unblock)
        }
    }
    private val userProfileMyCareerStoryProvider by lazy { UserProfileCareerStoryProvider() }
    private val userProfilePrivateNoteProvider by lazy {
        // privateNote is read on each click, so replacing it later still takes effect.
        UserProfilePrivateNoteProvider().apply { setItemClick { privateNote?.invoke() } }
    }
    val userProfilePostCommentProvider by lazy { UserProfilePostCommentProvider(isPreview) }
    private val userProfileBodyShapeProvider by lazy { UserProfileBodyShapeProvider() }
    private val userProfileSharePrivateAlbumProvider by lazy { UserProfileSharePrivateAlbumProvider(isPreview) }
    private val userProfileVideosProvider by lazy {
        // userEntity is read when the video is clicked, not when the provider is built.
        UserProfileVideosProvider(
            itemVideoClick = { video, _ ->
                goPlayVideo(video, userEntity?.userId)
                AnalysisHelper.logEvent("User_Profile_Video_View_Large_Mode")
            }
        )
    }
    private val userProfilePhotoSectionProvider by lazy {
        // The plain photo section has no album choice, so -1 is passed as the album id.
        UserProfilePhotoSectionProvider({
            showPhotoAlbum?.invoke(it, -1)
        })
    }
    private val userProfileCustomAlbumSectionProvider by lazy {
        UserProfilePhotoCustomAlbumSectionProvider({ selectType, albumId ->
            showPhotoAlbum?.invoke(selectType, albumId)
        })
    }

    private val userProfilePostsProvider by lazy {
        UserProfilePostProvider().apply { setUnblockCallback(unblock) }
    }

    /**
     * Ordered row keys handed to setList; rebuilt by initAdapterData and changed in place by
     * insertTypeByIndex.
     */
    private val typeList = arrayListOf<Any>()
    /**
     * Recorded (index, key) insertions, kept across rebuilds and replayed in recording order, so
     * each index applies to the list as it stood when that insertion was made.
     */
    private val requestTypeList = arrayListOf<Pair<Int, String>>()
    /**
     * Starts with the same four keys, "33" to "36", that initAdapterData lists, each set to false.
     */
    val viewAllStatusMap = hashMapOf<String, Boolean>()

    init {
        viewAllStatusMap["33"] = false
        viewAllStatusMap["34"] = false
        viewAllStatusMap["35"] = false
        viewAllStatusMap["36"] = false

        // Providers whose flag is off are never registered, though their lazy properties can still
        // be built if accessed.
        addItemProvider(userProfileTopSpaceProvider)
        // Exactly one photo section is registered, and updateProfilePhotoSection and
        // notifyPhotoSection pick the same one with this flag.
        if (boolean__4(CommonR.bool.has_custom_album)) addItemProvider(userProfileCustomAlbumSectionProvider)
        else addItemProvider(userProfilePhotoSectionProvider)
        addItemProvider(userProfileIdentityInfoProvider)
        if (boolean__4(CommonR.bool.need_social_media_badges)) addItemProvider(userProfileSocialMediaProvider)
        addItemProvider(userProfileBasicInfoProvider)
        addItemProvider(userProfileUserinfoListProvider)
        addItemProvider(userProfileBusinessStoryProvider)
        addItemProvider(userProfileFlowAndContentProvider)
        addItemProvider(userProfileAboutMeProvider)
        addItemProvider(userProfileFriendlyJokesProvider)
        addItemProvider(userProfileFlowProvider)
        if (boolean__4(CommonR.bool.has_spotify_music)) addItemProvider(userProfileSpotifyMusicProvider)
        addItemProvider(userProfileMyPreferencesProvider)
        addItemProvider(userProfileFavoriteThingsProvider)
        addItemProvider(userProfileFirstIdeaProvider)
        if (boolean__4(CommonR.bool.need_volunteer_work)) addItemProvider(userProfileVolunteerWorkProvider)
        if (boolean__4(CommonR.bool.has_help_center)) addItemProvider(userProfileHelpCenterProvider)
        if (boolean__4(CommonR.bool.need_ins_photo)) addItemProvider(userProfileInsPhotosProvider)
        addItemProvider(userProfileFunQuestionsProvider)
        addItemProvider(userProfileMyCareerStoryProvider)
        if (!isMyProfile) addItemProvider(userProfilePrivateNoteProvider)
        addItemProvider(userProfilePostCommentProvider)
        addItemProvider(userProfileSharePrivateAlbumProvider)
        addItemProvider(userProfilePostsProvider)
        // One provider serves both the business and the body shape flags, which add keys "19" and
        // "20" separately.
        if (boolean__4(CommonR.bool.has_business_info) || boolean__4(CommonR.bool.has_body_shape_info)) {
            addItemProvider(userProfileBodyShapeProvider)
        }

        addChildClickViewIds(
            R.id.iv_profile_photo,
            R.id.btn_fill_in_your_info,
            R.id.llViewCommentProfile,
            R.id.tv_ins_connect,
            R.id.item_moments,
            R.id.tv_share_private_photos,
            R.id.tv_user_profile_upgrade,
            R.id.group_block_report,
            R.id.storyCompanyName
        )
        // Registered ids that have no branch here produce no action in this listener.
        setOnItemChildClickListener { _, view, _ ->
            when (view.id) {
                R.id.btn_fill_in_your_info -> {
                    go("/user/editProfile")
                }
                R.id.llViewCommentProfile -> {
                    // A blocked profile does not open comments; it asks the host to unblock with
                    // an empty completion and returns.
                    if (userEntity?.isBlocked == true) {
                        unblock?.invoke {
                        }
                        return@setOnItemChildClickListener
                    }
                    go("/user/profileComment") {
                        // With no user or no id, 0 is sent as the profile id.
                        withInt("key_profile_id", userEntity?.userId?.toInt() ?: 0)
                        withString("key_profile_name", userEntity?.username)
                    }
                }
                R.id.item_moments -> {
                    if (userEntity?.isBlocked == true) {
                        unblock?.invoke {
                        }
                        return@setOnItemChildClickListener
                    }
                    go("/moment/userMoment", context) {
                        withInt("key_profile_id", userEntity?.userId?.toInt() ?: 0)
                        withString("key_title_name", userEntity?.username)
                    }
                }
                R.id.tv_ins_connect -> {
                    go("/user/editProfile")
                }
                R.id.tv_share_private_photos -> {
                    shareMyPrivateAlbum?.invoke()
                }
            }
        }
    }

    /**
     * If type is absent, nothing is inserted or recorded.
     */
    fun insertTypeByTypeBefore(type: String, insert: String) {
        // indexOf matches the exact key string.
        val index = typeList.indexOf(type)
        if (index < 0) return
        insertTypeByIndex(index, insert)
    }

    fun insertTypeByTypeAfter(type: String, insert: String) {
        // An absent type gives indexOf -1, so the index becomes 0 and the insert goes to the head
        // of the list.
        insertTypeByIndex(typeList.indexOf(type) + 1, insert)
    }

    fun insertTypeByIndex(index: Int, insert: String) {
        // Remember the inserted type so initAdapterData can restore it
        val isContainType = requestTypeList.any { it.second == insert }
        // A key already recorded is not recorded again, and nothing is recorded while typeList is
        // empty or the index is negative; the list insert below still runs whenever isFromRequest
        // is true.
        if (!isContainType && typeList.isNotEmpty() && index >= 0) {
            requestTypeList.add(index to insert)
        }
        // The index must lie within 0..typeList.size, as ArrayList.add throws otherwise. Example:
        // inserting after "2" in ["1","28","2","7"] uses index 3.
        if (isFromRequest) {
            typeList.add(index, insert)
            notifyItemInserted(index)
        }
    }

    fun setPageFrom(from: String) {
        if (pageFrom != from) {
            pageFrom = from
            userProfileIdentityInfoProvider.setPageFrom(from)
            // Refreshes only the first row keyed "2", where the identity info is shown.
            notifyItemChanged(data.indexOfFirst { it == "2" })
        }
    }

    fun setSharePrivateAlbum(can: Boolean) {
        // Stored as 1 or 0 on the entity before the row keyed "15" redraws.
        userEntity?.canAccessMyPrivate = if (can) 1 else 0
        notifyItemChanged(data.indexOfFirst { it == "15" })
    }
    
    fun setRequestPrivateAccess() {
    }   

    fun updateVideos(videos: List<ProfileVideoEntity>?) {
        // Null or empty input keeps the videos already shown.
        if (videos.isNullOrEmpty()) return
        userEntity?.profileVideo = videos.toMutableList()
        userProfileVideosProvider.videos = userEntity?.profileVideo
        notifyItemChanged(data.indexOfFirst { it == "13" })
    }

    fun updateCommentState(commentEvent: ProfileCommentEvent) {
        // Applies only when the profile shown is the logged-in user and the event names that same
        // user.
        if (userEntity?.userId != commentEvent.userId
            || userEntity?.userId != UserManager.getInstance().getUser()?.userId
        ) {
            return
        }
        if (commentEvent.commentId.isNullOrEmpty() || commentEvent.state == null) return
        var needUpdate = false
        userEntity?.lastProfileComment?.forEach {
            if (it.commentId == commentEvent.commentId) {
                // Every comment with a matching id gets the new status.
                it.commentStatus = commentEvent.state ?: 1
                needUpdate = true
            }
        }
        // The logged-in user is saved again only if some comment changed; the comment row still
        // redraws either way.
        if (needUpdate) {
            UserManager.getInstance().setUser(userEntity)
        }
        userProfilePostCommentProvider.commentEntityList = userEntity?.lastProfileComment
        notifyItemChanged(data.indexOfFirst { it == "14" })
    }

    fun updateFirstIdea(state: Boolean) {
        if (state) {
            // Expects userEntity to be non-null and, for state true, perfectLikeList to have an
            // entry to drop at index 0.
            userEntity?.perfectLikeList?.removeAt(0)
            userEntity!!.perfectLikeStatus = "0"
        } else {
            // Adding a like needs a logged-in user, whose avatar and id are put at the head of the
            // list.
            val user = UserManager.getInstance().getUser()
            userEntity?.perfectLikeList?.add(
                0, BaseUserStatusEntity(
                    userAvatar = user!!.avatar,
                    userId = user.userId
                )
            )
            userEntity!!.perfectLikeStatus = "1"
        }
        if (userEntity?.perfectDate.isNullOrEmpty().not()) {
            // A missing or non-numeric count counts as 0.
            var likeCount = userEntity?.perfectDate?.get(0)?.likeCnt?.toIntOrNull() ?: 0
            likeCount = if (state) --likeCount else ++likeCount
            // Decrements are clamped at zero. Example: "0" with state true gives "0", "3" with
            // state true gives "2", and "abc" with state false gives "1".
            userEntity!!.perfectDate[0].likeCnt = if (likeCount < 0) "0" else likeCount.toString()
        }
        // Payload 1 asks for a partial redraw of the row keyed "9" instead of a full rebind.
        notifyItemChanged(data.indexOfFirst { it == "9" }, 1)
    }

    override fun initAdapterData() {
        // super runs first, before the keys are rebuilt and the providers are filled.
        super.initAdapterData()
        typeList.clear()
        typeList.add("1")
        if (boolean__4(CommonR.bool.has_custom_album)) typeList.add("38")
        else typeList.add("28")
        typeList.add("2")
        if (boolean__4(CommonR.bool.need_social_media_badges)) typeList.add("39")
        typeList.add("7")
        typeList.add("33")
        typeList.add("34")
        typeList.add("35")
        typeList.add("36")

        typeList.add("17")
        typeList.add("29")
        // The favorite things flag swaps keys: when on, "18" and "6" are left out and "27" is
        // added further down; when off, "25" is used instead if its own flag is on.
        if (!boolean__4(CommonR.bool.has_favorite_things_feature)) {
            typeList.add("18")
            typeList.add("6")
        }
        if (boolean__4(CommonR.bool.has_spotify_music)) typeList.add("40")
        typeList.add("8")
        typeList.add("32")
        if (boolean__4(CommonR.bool.need_my_life_goal)) typeList.add("31")
        if (boolean__4(CommonR.bool.has_friendly_joke)) typeList.add("23")
        typeList.add("21")
        if (boolean__4(CommonR.bool.has_business_info)) typeList.add("19")
        if (boolean__4(CommonR.bool.has_body_shape_info)) typeList.add("20")
        if (boolean__4(CommonR.bool.experience_condition)) typeList.add("16")
        if (boolean__4(CommonR.bool.has_favorite_things_feature)) {
            typeList.add("27")
        } else if (boolean__4(CommonR.bool.has_my_favorite_feature)) {
            typeList.add("25")
        }
        typeList.add("9")
        if (boolean__4(CommonR.bool.has_recommend_community)) typeList.add("30")
        if (boolean__4(CommonR.bool.need_volunteer_work)) typeList.add("24")
        typeList.add("11")
        if (boolean__4(CommonR.bool.need_ins_photo))
            typeList.add("12")
        if (!isMyProfile) typeList.add("37")
        typeList.add("14")
        typeList.add("15")
        // Replays the recorded insertions onto the fresh list.
        requestTypeList.forEach {
            typeList.add(it.first, it.second)
        }
        userProfileIdentityInfoProvider.setPageFrom(pageFrom)
        userProfileIdentityInfoProvider.setPreview(isPreview)
        userProfileIdentityInfoProvider.setFromRequest(isFromRequest)
        userProfileVideosProvider.videos = userEntity?.profileVideo

        userProfilePostCommentProvider.commentEntityList = userEntity?.lastProfileComment
        userProfilePostCommentProvider.profileCommentNumber = userEntity?.profileCommentNumber ?: 0
        userProfilePostCommentProvider.pageFrom = pageFrom
        userProfilePostCommentProvider.isPreview = isPreview
        userProfileSharePrivateAlbumProvider.setPreview(isPreview)
        // Providers are filled before setList so the first bind sees current values.
        setList(typeList)
    }

    fun updateProfilePhotoSection(photoType: Int, albumId: Int = -1) {
        if (boolean__4(CommonR.bool.has_custom_album)) {
            // albumId defaults to -1, the same value the plain photo section passes.
            userProfileCustomAlbumSectionProvider.updateSelectType(photoType, albumId, user)
        } else userProfilePhotoSectionProvider.updateSelectType(photoType)
    }

    fun notifyPhotoSection() {
        if (boolean__4(CommonR.bool.has_custom_album)) userProfileCustomAlbumSectionProvider.notifyPhotoSection()
        else userProfilePhotoSectionProvider.notifyPhotoSection()
    }

    fun notifyFunQuestion() {
        userProfileFunQuestionsProvider.notifyFunQuestion()
    }

    fun notifyHobby() {
        userProfileFlowProvider.notifyHobby()
    }

    fun notifyJokeSection() {
        userProfileFriendlyJokesProvider.notifyFriendlyJoke()
    }

    fun notifyPrivateNote() {
        userProfilePrivateNoteProvider.notifyPrivateNote()
    }

    /**
     * Accessing the lazy provider builds it if it does not exist yet, even when the Spotify flag
     * kept it unregistered.
     */
    fun stopSpotifyMusic() {
        userProfileSpotifyMusicProvider.stopMusic()
    }
}
