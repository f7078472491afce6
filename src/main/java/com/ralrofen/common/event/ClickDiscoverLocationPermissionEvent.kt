package com.ralrofen.common.event

/** Posted when the discover location prompt was answered (enabled, later or declined). */
class ClickDiscoverLocationPermissionEvent
