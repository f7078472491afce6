package com.ralrofen.common.event

/** The user's own app list (AppCenterManager.myAppList) was changed. */
class ChangeAppCenterEvent
