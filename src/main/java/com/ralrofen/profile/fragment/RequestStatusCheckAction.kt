/*
 * Runs the fragment's status check and hands it a new invitation action to run as the follow-up.
 */
package com.ralrofen.profile.fragment

/**
 * 检查状态后邀请用户发布图片
 */
class RequestStatusCheckAction(private val fragment: ProfileFragment) : () -> Unit {
    override fun invoke() {
        fragment.requestStatusCheck(InviteUserPostPhotoAction(fragment))
    }
}
