package com.ralrofen.blog.event

import com.ralrofen.blog.entity.CacheBlog

/** The user dropped a post whose upload failed. */
data class DeleteCacheBlogEvent(val cacheBlog: CacheBlog)
