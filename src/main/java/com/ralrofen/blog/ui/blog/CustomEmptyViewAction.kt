/*
 * Empty-list action: it opens blog settings unless a user exists, has existBlog 1 and the fragment
 * allows posting. Otherwise it opens the add-blog route.
 */
package com.ralrofen.blog.ui.blog

import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go

internal class CustomEmptyViewAction(private val fragment: BlogFragment) : () -> Unit {
    override fun invoke() {
        val user = UserManager.instance.user
        if (user == null || user.existBlog != 1 || !fragment.canPostBlog) {
            fragment.goBlogSetting()
        } else {
            go("/blog/addBlog2", param = AddBlogPostcardSetup(fragment))
        }
    }

}
