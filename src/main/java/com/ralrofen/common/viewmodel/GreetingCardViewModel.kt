package com.ralrofen.common.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.wink.RomanticCardListener

/** The greeting card being made, shared by its pages: chosen photo slot and gallery photo. */
class GreetingCardViewModel : ViewModel() {

    private var listener: RomanticCardListener? = null

    val callback: RomanticCardListener? get() = listener

    /** The extra photo chosen in the card gallery. */
    val cardPhotoChoice = MutableLiveData<PhotoEntity?>()

    /** Its position in the gallery, -1 for none. */
    val choicePosition = MutableLiveData(-1)

    /** The selected slot in the card's photo grid, -1 for none. */
    val dialogCardChoicePosition = MutableLiveData(-1)

    fun setCallback(listener: RomanticCardListener) {
        this.listener = listener
    }
}
