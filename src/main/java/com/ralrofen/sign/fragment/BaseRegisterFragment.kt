package com.ralrofen.sign.fragment

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralrofen.libs.BaseFragment

/** A sign-up page that hands its answer to the host activity through [registerParamViewMode]. */
abstract class BaseRegisterFragment : BaseFragment() {

    /** Shared with the host activity and the other pages. */
    val registerParamViewMode: RegisterParamViewModel by activityViewModels()
}

/**
 * [registerParam]: the last answer given (form key, value); [registerNext]: the class name of the
 * page that is done, so the host can show the next one.
 */
class RegisterParamViewModel : ViewModel() {
    val registerParam = MutableLiveData<Pair<String, String>>()
    val registerNext = MutableLiveData<String>()
}
