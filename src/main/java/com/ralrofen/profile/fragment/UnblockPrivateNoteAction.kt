/*
 * Applies a successful unblock started from the private note: it updates the adapter, runs the
 * caller's callback, broadcasts the new state, then opens the note editor so the user can go on
 * with the edit.
 */
package com.ralrofen.profile.fragment

import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.dialog.EditPrivateNotesDialog
import com.ralrofen.common.event.UpdateUserStateEvent
import com.ralrofen.libs.utils.EventBusHelper

/**
 * 私密备注界面点击屏蔽解除屏蔽
 */
class UnblockPrivateNoteAction(
    private val entity: UserEntity,
    private val fragment: ProfileFragment,
    private val successFun: (() -> Unit)?
) : () -> Unit {
    override fun invoke() {
        // Clearing the flag first means the adapter receives the unblocked entity, and the editor
        // that opens afterwards falls back to empty text when no note is set.
        entity.blocked = 0
        fragment.userAdapter.userEntity = entity
        successFun?.invoke()

        //发送用户状态更新EVENT BUS
        EventBusHelper.post(
            UpdateUserStateEvent(entity.userId, blocked = 0)
        )

        //解除屏蔽操作后，自动弹出私密备注编辑弹框
        EditPrivateNotesDialog(
            context = fragment.requireContext(),
            cutterNote = fragment.userEntity?.note ?: "",
            noteDate = fragment.userEntity?.noteDate ?: "",
            actionDismiss = UnblockNoteSaveHandler(fragment)
        ).show()
    }
}
