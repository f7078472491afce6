/*
 * Routes report and block taps to the fragment for the message entity fixed at construction; other
 * view ids are ignored.
 */
package com.ralrofen.message.fragment

import android.view.View
import com.ralrofen.message.R
import com.ralrofen.message.entity.ChatMessageViewEntity

internal class CreateAdapterReportBlockClick(
    private val fragment: ChatRoomCommonFragment,
    private val entity: ChatMessageViewEntity,
) : (View) -> Unit {
    override fun invoke(v: View) {
        when (v.id) {
            R.id.chatRoomReport -> {
                fragment.doReport(entity)
            }
            R.id.chatRoomBlock -> {
                fragment.doBlock(entity)
            }
        }
    }
}
