package com.ralrofen.common.event

import com.ralrofen.common.data.entity.ItemHelpCenterEntity

/** A help-center post's likes or comments changed (or it was deleted). */
class HelpCenterStateEvent(val itemHelpCenterEntity: ItemHelpCenterEntity)
