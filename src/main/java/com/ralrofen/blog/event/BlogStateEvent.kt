/*
 * Carries a BlogEntity together with an integer action code as one event value.
 */
package com.ralrofen.blog.event

import com.ralrofen.common.data.entity.BlogEntity

data class BlogStateEvent(val blogEntity: BlogEntity, val action: Int)
