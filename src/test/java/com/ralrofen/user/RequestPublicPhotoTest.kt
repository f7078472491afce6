/*
 * Plays a photo request between users 1007 and 1002 by switching the signed-in user between steps.
 * User 1007 sends the request through the API, and 1002 sees it on the requests screen. User 1002
 * then opens the chat and follows its two upload buttons, and uploads a photo. Finally 1007 opens
 * 1002's chat and taps the new photo's row. The messages and photo entries this touches are shared
 * store state, which the @After trims back.
 */
package com.ralrofen.user

import androidx.viewpager2.widget.ViewPager2
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.router.go
import com.ralrofen.discover.signIn
import com.ralrofen.discover.store
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.entity.ChatUsersListEntity
import com.ralrofen.profile.activity.UserProfileActivity
import com.ralrofen.run.AppTest
import com.ralrofen.user.activity.ManagePhotoActivity
import com.ralrofen.user.activity.RequestPublicPhotoActivity
import com.ralrofen.user.fragment.RequestPublicPhotoFragment
import okhttp3.MultipartBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Requesting public photos: Grace asks Bob for photos; Bob finds her on his requests screen, and her chat row opens his photos to upload one (its private button on the private page); his new photo's row opens his profile for her. */
class RequestPublicPhotoTest : AppTest() {
    @Suppress("UNCHECKED_CAST")
    private val messages get() = store.bag("messages") { mutableListOf<MutableMap<String, Any?>>() }

    @After
    @Suppress("UNCHECKED_CAST")
    fun cleanUp() {
        store.users["1002"]?.remove("photoRequestedBy")
        store.users["1002"]?.remove("photoRequestsRead")
        // && binds tighter than ||, so a message is removed only if it is the type 12 request from
        // 1007 to 1002 or a type 14 message from 1002 to 1007; all other messages stay.
        messages.removeAll { it["from"] == "1007" && it["to"] == "1002" && it["type"] == "12" || it["from"] == "1002" && it["to"] == "1007" && it["type"] == "14" }
        (store.users["1002"]!!["photos"] as MutableList<Map<String, Any?>>).removeAll { it["url"] == "https://img/new.jpg" }
    }

    @Test
    fun requestReachesTheOtherUser() {
        signIn("1007")
        // blockingFirst waits for the first response, so the count below is read after the server
        // has handled the request.
        ApiService.api.inviteUserPostPhoto("1002").blockingFirst()
        assertEquals(1, messages.count { it["from"] == "1007" && it["to"] == "1002" && it["type"] == "12" })

        signIn("1002")
        go("/user/RequestPublicPhoto")
        stage.idleFor(1500)
        val screen = stage.current as RequestPublicPhotoActivity
        // single() fails the test unless exactly one requests fragment is attached.
        val requests = screen.supportFragmentManager.fragments.filterIsInstance<RequestPublicPhotoFragment>().single()
        assertEquals(listOf("Grace"), requests.dataList.map { it.username })

        // The chat screen receives the other user as the JSON of a ChatUsersListEntity.
        go("/message/messageChat") { withString("chat_user_item_data_key", JsonUtil.toJson(ChatUsersListEntity(userId = "1007", username = "Grace"))) }
        stage.idleFor(2500)
        stage.click("uploadPublicPhoto")
        stage.idleFor(1500)
        assertTrue(stage.current is ManagePhotoActivity)
        // Going back returns to the chat, so the private button is tapped from the same screen as
        // the public one.
        stage.back()
        stage.click("uploadPrivatePhoto")
        stage.idleFor(1500)
        // The private page is the pager's second item, index 1.
        assertEquals(1, stage.current!!.findViewById<ViewPager2>(R.id.vp_content).currentItem)

        // This is sent while 1002 is still signed in, so the photo lands in 1002's photos, where
        // the @After removes it by its url.
        ApiService.api.uploadPicture(listOf("photoType" to "1", "isUrl" to "1", "url" to "https://img/new.jpg")
            .map { MultipartBody.Part.createFormData(it.first, it.second) }).blockingFirst()
        // Switching back to 1007 shows the chat from the requester's side, where the new photo's
        // row is tapped.
        signIn("1007")
        go("/message/messageChat") { withString("chat_user_item_data_key", JsonUtil.toJson(ChatUsersListEntity(userId = "1002", username = "Bob"))) }
        stage.idleFor(2500)
        stage.click("image_invite_upload_photo_conversation")
        stage.idleFor(1500)
        assertTrue(stage.current is UserProfileActivity)
    }
}
