package com.ralrofen.blog.event

import com.ralrofen.blog.entity.CacheBlog

/** Progress of a post being uploaded: cacheBlog.state 1 = uploading, 2 = done, 3 = failed. */
data class UploadBlogEvent(val cacheBlog: CacheBlog)
