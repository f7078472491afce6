package com.ralrofen.user.activity

import com.ralrofen.libs.extend.string
import com.ralrofen.user.R

/** The titles of the photo-access pages, in page order: requests, then shared. */
class ManagePhotoAccessTitleList : ArrayList<String>(listOf(string(R.string.label_photo_access_requests), string(R.string.label_photo_access_shared)))
