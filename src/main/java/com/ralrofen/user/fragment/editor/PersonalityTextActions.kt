package com.ralrofen.user.fragment.editor

import android.content.Intent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.user.service.UploadUserInfoService

/** Saves the personality text: kept on the user, shown again, and sent in the background. */
internal fun attachTextChanged(editor: PersonalityEditor): (String) -> Unit = { text ->
    editor.userInfo.personalityDesc = text
    UserManager.instance.user?.personalityDesc = text
    editor.setPersonality()
    val context = editor.requireContext()
    UploadUserInfoService.enqueueWork(context, Intent(context, UploadUserInfoService::class.java)
        .putExtra("updateName", "user[personalityDesc]").putExtra("updateInfo", text))
}

/** Leaving the text without saving shows it as it was. */
internal fun PersonalityEditor.attachTextCleaned(): (String) -> Unit = { setPersonality() }
