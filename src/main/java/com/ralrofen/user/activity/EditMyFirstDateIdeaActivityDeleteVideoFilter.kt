package com.ralrofen.user.activity

import kotlin.jvm.internal.Lambda

/**
 * Keeps every entry except the "photo_placeHolder" marker, dropping placeholders.
 */
object EditMyFirstDateIdeaActivityDeleteVideoFilter : Lambda<Boolean>(1),
    (String) -> Boolean {
    override fun invoke(it: String): Boolean {
        return it != "photo_placeHolder"
    }
}
