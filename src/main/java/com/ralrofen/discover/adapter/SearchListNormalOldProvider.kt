package com.ralrofen.discover.adapter

/**
 * The user card of the verified and premium lists (type 1 of their adapters); the same card as the
 * search grid's.
 */
class SearchListNormalOldProvider(hiddenTip: Boolean = false) : SearchListNormalProvider(hiddenTip)
