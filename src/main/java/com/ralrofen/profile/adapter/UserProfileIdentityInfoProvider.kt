/*
 * Binds the identity row from the user of the owning UserProfileBaseAdapter rather than from the
 * item, so it works only inside that adapter type.
 */
package com.ralrofen.profile.adapter

import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R

/** Provider for view type 2: the user's name, age, place and headline. */
class UserProfileIdentityInfoProvider(private var pageFrom: String?, private var isPreview: Boolean) : BaseItemProvider<Any>() {
    private var fromRequest = false

    override val itemViewType: Int = UserProfileBaseAdapter.TYPE_IDENTITY.toInt()

    override val layoutId: Int = R.layout.item_profile_identity

    fun setPageFrom(from: String?) { pageFrom = from }

    fun setPreview(preview: Boolean) { isPreview = preview }

    /** True once the full profile came from the server (before, only the list row is known). */
    fun setFromRequest(request: Boolean) { fromRequest = request }

    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        // An age of zero or less shows just the name; an age of 29 gives "name, 29".
        helper.setText(R.id.tv_identity_name, if (user.age > 0) "${user.username}, ${user.age}" else user.username)
        // Empty parts are dropped, so an empty city with state CA and country US gives "CA, US";
        // if all three are empty, the line is empty.
        val location = with(user.location) { listOf(city, state, country).filter { it.isNotEmpty() }.joinToString(", ") }
        helper.setText(R.id.tv_identity_location, location)
        val headline = helper.getView<TextView>(R.id.tv_identity_headline)
        headline.text = user.headline
        // The view is hidden or shown on every bind, because a recycled holder may still be in the
        // other state.
        if (user.headline.isEmpty()) headline.gone() else headline.visible()
    }
}
