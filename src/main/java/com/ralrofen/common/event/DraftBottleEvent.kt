package com.ralrofen.common.event

import com.ralrofen.common.data.entity.DraftBottleEntity

/** [draftBottleEntity] changed: [type] is "type_draft_delete", "type_draft_update", "type_draft_count" or "type_draft_update_pin_top". */
data class DraftBottleEvent(val draftBottleEntity: DraftBottleEntity, val type: String)
