package com.ralrofen.common.view.nachos.chip

/** A tag kept in a NachoTextView as one block. */
typealias Chip = com.ralrofen.common.view.nachos.NachoTextView.Chip
