package com.ralrofen.common.event

/** Posted after the premium-members filter was saved. */
class UpdatePremiumMemberFilterEvent
