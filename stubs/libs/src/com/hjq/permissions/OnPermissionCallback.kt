package com.hjq.permissions

/** Stand-in for XXPermissions' callback. */
interface OnPermissionCallback {
    fun onGranted(permissions: MutableList<String>, allGranted: Boolean)
    fun onDenied(permissions: MutableList<String>, doNotAskAgain: Boolean) {}
}
