package com.ralrofen.common.data.entity

/**
 * Where to put an upload: the presigned S3 address to PUT the file to, the attachment id the
 * server gave it and the address it will be served from.
 */
data class AwsStorageEntity(
    var s3url: String = "",
    var attachId: Int = 0,
    var url: String = "",
)
