package com.ralrofen.common.extend

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/** Puts [fragment] into the container [containerId] of this activity, unless it already holds a (restored) fragment. */
fun FragmentActivity.addFragment(@IdRes containerId: Int, fragment: Fragment) {
    if (supportFragmentManager.findFragmentById(containerId) == null) supportFragmentManager.beginTransaction().add(containerId, fragment).commit()
}
