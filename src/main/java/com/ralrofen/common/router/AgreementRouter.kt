package com.ralrofen.common.router

import android.content.Context
import com.ralrofen.common.R
import com.ralrofen.libs.extend.string

/** Opens the service agreement. */
fun Context.goAgreement() = jumpPhoneBrowser(
    this, "https://www.app.example/${string(R.string.serviceAgreement_url)}", string(R.string.label_service_agreement)
)
