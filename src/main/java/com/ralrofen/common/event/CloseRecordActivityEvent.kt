package com.ralrofen.common.event

/** The recorded video went on to the next screen: the record screen closes. */
class CloseRecordActivityEvent
