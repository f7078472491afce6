package com.ralrofen.setting.fragment

import androidx.fragment.app.activityViewModels
import com.ralrofen.libs.BaseFragment
import com.ralrofen.setting.viewModel.SettingViewModel

/**
 * A page of the settings screen (SettingActivity): it names its toolbar title ([getTitle]) and
 * "done" text ([getDone], empty hides it), handles the done tap ([clickBarDone]) and may keep the
 * back key ([onBack] false).
 */
abstract class BaseSettingFragment : BaseFragment() {
    @get:JvmName("settingModel")
    protected val settingViewModel: SettingViewModel by activityViewModels()

    fun getSettingViewModel(): SettingViewModel = settingViewModel

    abstract fun getTitle(): String

    abstract fun getDone(): String

    abstract fun clickBarDone()

    /** False keeps the page shown (the page handled back itself). */
    open fun onBack(): Boolean = true

    override fun onResume() {
        super.onResume()
        settingViewModel.title.value = getTitle()
        settingViewModel.doneText.value = getDone()
        if (settingViewModel.doneEnabled.value == null) settingViewModel.doneEnabled.value = true
    }
}
