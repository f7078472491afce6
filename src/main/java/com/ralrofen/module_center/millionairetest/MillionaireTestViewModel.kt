package com.ralrofen.module_center.millionairetest

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Shared by the millionaire test screen and its pages: the test [type] (1 millionaire, 2
 * billionaire), the shown page's route, the last [score] (percent) and whether a question of the
 * current run was answered.
 */
class MillionaireTestViewModel : ViewModel() {
    val type = MutableLiveData<Int>()
    val currentPage = MutableLiveData<String>()
    val score = MutableLiveData<Double>()
    val isAnswer = MutableLiveData<Boolean>()

    /** The same as [isAnswer]. */
    @JvmName("answered")
    fun isAnswer(): MutableLiveData<Boolean> = isAnswer
}
