package com.ralrofen.common.data.entity

/** A page of blog posts. */
data class BlogListResultEntity(
    var results: List<BlogEntity> = emptyList(),
)
