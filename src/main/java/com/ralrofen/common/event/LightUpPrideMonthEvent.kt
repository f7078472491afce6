package com.ralrofen.common.event

/** Posted when the pride badge was lit; from names the page that opened the pride month page. */
data class LightUpPrideMonthEvent(val from: String)
