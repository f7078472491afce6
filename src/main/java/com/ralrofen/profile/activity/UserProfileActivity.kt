/*
 * Sets up the title bar, fills UserProfileViewModel from the intent extras and then adds the
 * profile fragment by class name. The more button starts hidden, shows only while canMoreAction is
 * true, and its clicks go back to the model as moreClick. Of the callbacks, only onNewRequestUser
 * does anything: it puts the username in the title.
 */
package com.ralrofen.profile.activity

import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.viewmodel.UserProfileViewModel
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.profile.ProfileTopViewCallback
import com.ralrofen.profile.R

/**
 * Another user's profile ([goProfile][com.ralrofen.common.router.goProfile]): hosts
 * ProfileFragment with the extras it was opened with, hands the user to show to it through
 * [UserProfileViewModel] and shows its "more" button in the title bar.
 */
@Route(path = "/profile/userProfile")
class UserProfileActivity : BaseActivity(), ProfileTopViewCallback {

    companion object {
        private const val PROFILE_FRAGMENT = "com.ralrofen.profile.fragment.ProfileFragment"
    }

    private val userModel: UserProfileViewModel by viewModels()
    private var tvTitle: TextView? = null

    override fun getLayoutId(): Int = R.layout.activity_user_profile

    override fun initView() {
        toolbar.left(R.drawable.icon_back, Rect(16, 15, 10, 15)).click { onBackPressed() }
        tvTitle = toolbar.center("", R.color.text_theme)
        val ivMore: ImageView = toolbar.right(R.drawable.icon_more, Rect(10, 15, 16, 15))
        ivMore.id = R.id.iv_more
        ivMore.visibility = View.GONE
        ivMore.click { userModel.moreClick.value = Unit }
        userModel.canMoreAction.observe(this) { ivMore.visibility = if (it == true) View.VISIBLE else View.GONE }

        val extras = intent.extras
        // A list-row user given as JSON wins: its userId is used and the row itself is passed on.
        // Otherwise profile_user_id is used alone, and both values may end up null.
        val listUser = extras?.getString("profile_list_user_entity")
            ?.let { JsonUtil.fromJson(it, ListUserEntity::class.java) }
        val userId = listUser?.userId ?: extras?.getString("profile_user_id")
        userModel.userInfo.value = userId to listUser
        userModel.openFrom.value = extras?.getString("Page_from")
        // Falls back to -1 when the extra is missing or there are no extras at all.
        userModel.jumpToAlbum.value = extras?.getInt("jumpToAlbum", -1) ?: -1

        // A fragment is added only when the container is empty, so a recreated activity keeps its
        // restored fragment instead of stacking another.
        if (supportFragmentManager.findFragmentById(R.id.fl_user_profile) == null) {
            // By name: the profile page (ProfileFragment) is not in the build yet.
            val fragment = supportFragmentManager.fragmentFactory.instantiate(classLoader, PROFILE_FRAGMENT)
            // The fragment receives the same extras bundle the activity was started with.
            fragment.arguments = extras
            supportFragmentManager.beginTransaction()
                .replace(R.id.fl_user_profile, fragment)
                .commit()
        }
    }

    override fun onProfileContentScroll(dx: Int, dy: Int) {}

    override fun onTopPhotoScroll(position: Int, isPet: Boolean) {}

    override fun onNewRequestUser(user: UserEntity?) {
        // A null user leaves the title empty.
        tvTitle?.text = user?.username ?: ""
    }
}
