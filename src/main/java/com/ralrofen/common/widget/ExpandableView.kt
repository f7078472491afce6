package com.ralrofen.common.widget

/** The collapsible text of a profile section: the app's [ExpandableTextView]. */
typealias ExpandableView = ExpandableTextView
