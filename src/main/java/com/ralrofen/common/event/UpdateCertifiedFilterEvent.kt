package com.ralrofen.common.event

/** Posted after the verified-members filter was saved. */
class UpdateCertifiedFilterEvent
