package com.ralrofen.common.event

/** Tapping the settings title: the shown settings page scrolls back to its top. */
class BackToTopSettingEvent
