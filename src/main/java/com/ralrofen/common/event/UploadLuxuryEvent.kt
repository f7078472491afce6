package com.ralrofen.common.event

/** A luxury post finished uploading. */
class UploadLuxuryEvent
