package com.ralrofen.sign.design

import com.ralrofen.common.widget.gallery.GalleryModel

/**
 * The host of the sign-up steps: keeps the answers of every step, the photos to upload after the
 * account exists, and moves to the next step (or submits on the last one).
 */
interface IRegisterDesign {
    /** The answers so far, as the register call's form fields ("user[gender]" -> "1", ...). */
    fun getRegisterMap(): MutableMap<String, String>

    /** Photos uploaded as public photos once the account has been created. */
    fun setPublicPhoto(photos: MutableList<GalleryModel>)

    fun onNextStep()
}
