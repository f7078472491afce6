/*
 * The dialog takes its field name from the arguments that newInstance sets, loads that field's
 * options from TypeDataProduction, and preselects the user's current key read through
 * StuffDataHelper. A pick writes the key to the cached user, has the parent fragment's shared
 * StuffDataViewModel helper show the label in the page row, queues UploadUserInfoService to save
 * it, and posts an UpdateStuffProfileEvent. requireArguments throws when the dialog is built
 * without newInstance.
 */
package com.ralrofen.user.infoStuff

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.ralrofen.common.dialog.BottomSelectedDialog
import com.ralrofen.common.event.UpdateStuffProfileEvent
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.user.infoStuff.data.TypeDataProduction
import com.ralrofen.user.infoStuff.helper.StuffDataHelper
import com.ralrofen.user.service.UploadUserInfoService

/**
 * Asks for one profile option field ("type", e.g. "user[height]") from its options; the answer is
 * kept on the signed-in user, shown in the page's row and saved in the background.
 */
class StuffInfoDialog : DialogFragment() {

    /**
     * This is read again on every access. A missing argument becomes "", which getTypeData turns
     * into an empty list unless a list was put in its place.
     */
    private val type: String get() = requireArguments().getString(KEY_TYPE).orEmpty()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val options = TypeDataProduction.instance.getTypeData(type)
        // The prefix is stripped before the check, so "user[hobby]" becomes "hobby", matches, and
        // the dialog allows several answers.
        val multi = type.removePrefix("user[").removeSuffix("]") in MULTI_FIELDS
        // This is 0L when no user is signed in, or when the field is unanswered or unreadable.
        val current = UserManager.getInstance().user?.let { StuffDataHelper.getValue(it, type) } ?: 0L
        // The steps after a pick run in this order: the cached user, then the page row, then the
        // upload with the application context, then the event.
        return BottomSelectedDialog(requireContext(), options, current, isArray = multi, selectCallback = { key ->
            UserManager.getInstance().user?.let { user ->
                StuffDataHelper.setValue(user, type, key)
                // The changed user is assigned back through UserManager's setter, not only changed
                // in place.
                UserManager.getInstance().user = user
            }
            val label = if (multi) options.getValueListByKey(key).joinToString() else options.getValueByKey(key)
            parentFragment?.let { ViewModelProvider(it)[StuffDataViewModel::class.java].uiHelperLiveData.value?.update(type, key, label) }
            val context = requireContext().applicationContext
            UploadUserInfoService.enqueueWork(context, Intent(context, UploadUserInfoService::class.java)
                .putExtra("updateName", type).putExtra("updateInfo", key.toString()))
            EventBusHelper.post(UpdateStuffProfileEvent(type, key))
        })
    }

    fun show(manager: FragmentManager) = show(manager, "StuffInfoDialog")

    companion object {
        private const val KEY_TYPE = "type"
        // These are bare field names, matched after "user[" and "]" are removed.
        private val MULTI_FIELDS = setOf("language", "favoriteMusic", "hobby", "personality", "disability", "ethnicity")

        fun newInstance(type: String) = StuffInfoDialog().apply { arguments = Bundle().apply { putString(KEY_TYPE, type) } }
    }
}
