package com.ralrofen.common.event

import com.ralrofen.common.data.entity.ShowOffPicsEntity

/** A show-off post's votes or comments changed on its details page: [detailItem] as it is now. */
class ShowOffYourStatusChangeEvent(val detailItem: ShowOffPicsEntity)
