package com.ralrofen.common.router

import android.content.Context
import com.alibaba.android.arouter.facade.Postcard

/*
 * The names the show-off screens give [go] and [goProfile]. Each takes its names after a vararg
 * marker and ends in [end], so only calls that name them reach these forms (a trailing lambda
 * never binds here).
 */

/** [go] from [context], with the extras added by [action]. */
@JvmName("goWithAction")
fun go(path: String, context: Context?, vararg none: Byte, action: (Postcard) -> Unit, end: Unit = Unit): Any =
    go(path, context, param = { action(this) })

/** [go] with the extras added by [extras]. */
@JvmName("goWithExtras")
fun go(path: String, vararg none: Byte, extras: Postcard.() -> Unit, end: Unit = Unit): Any = go(path, param = extras)

/** [go] from [contextNullable], with the extras added by [withParms]. */
@JvmName("goWithParms")
fun go(path: String, vararg none: Float, contextNullable: Context? = null, withParms: Postcard.() -> Unit, end: Unit = Unit): Any =
    go(path, contextNullable, param = withParms)

/** The show-off list's names: [userID], opened from [fromPageName], hidden if [isHideProfile]. */
@JvmName("goProfileFromShowOff")
fun goProfile(vararg none: Byte, userID: String?, fromPageName: String, isHideProfile: Boolean, context: Context?) =
    goProfile(userId = userID, pageFrom = fromPageName, isHidden = isHideProfile, context = context)

/** The show-off details' names: [userID], opened from [eventFrom], hidden if [isIncognito]. */
@JvmName("goProfileFromShowOffDetails")
fun goProfile(vararg none: Float, eventFrom: String, userID: String?, isIncognito: Boolean, contextNullable: Context?) =
    goProfile(userId = userID, pageFrom = eventFrom, isHidden = isIncognito, context = contextNullable)
