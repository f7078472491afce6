/*
 * Renders one text section of a profile, a title plus an expandable body, for each list item whose
 * view type is the adapter's TYPE_ABOUT_ME value. convert reads the user from the owning
 * UserProfileBaseAdapter, then dispatches on the item itself, a type tag string, to one init
 * method per section. Every init method sets the title from a string resource and takes the body
 * from one UserEntity field. It then sizes the row to wrap its text, or collapses it to zero
 * height when the body comes out empty.
 */
package com.ralrofen.profile.adapter

import android.widget.FrameLayout
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R
import com.ralrofen.profile.adapter.UserProfileBaseAdapter.Companion.TYPE_ABOUT_MATCH
import com.ralrofen.profile.adapter.UserProfileBaseAdapter.Companion.TYPE_ABOUT_ME
import com.ralrofen.profile.adapter.UserProfileBaseAdapter.Companion.TYPE_EXPERIENCE_CONDITION
import com.ralrofen.profile.adapter.UserProfileBaseAdapter.Companion.TYPE_FRIENDLY_JOKE
import com.ralrofen.profile.adapter.UserProfileBaseAdapter.Companion.TYPE_MY_FAVORITE_IS
import com.ralrofen.profile.adapter.UserProfileBaseAdapter.Companion.TYPE_MY_PERSONALITY
import com.ralrofen.profile.adapter.UserProfileBaseAdapter.Companion.TYPE_QUOTE
import com.ralrofen.profile.adapter.UserProfileBaseAdapter.Companion.TYPE_RECOMMEND_COMMUNITY
import com.ralrofen.profile.adapter.UserProfileBaseAdapter.Companion.TYPE_WISH_GOAL

class UserProfileAboutMeProvider : BaseItemProvider<Any>() {
    /**
     * Several tags map to this view type in UserProfileBaseAdapter.getItemType, so one provider
     * serves many sections; for example, tag "29" yields 7 and is bound here.
     */
    override val itemViewType: Int = TYPE_ABOUT_ME.toInt()
    override val layoutId: Int = R.layout.item_profile_about_me
    override fun convert(helper: BaseViewHolder, item: Any) {
        // The cast throws ClassCastException if this provider is registered on any other adapter
        // type; user is never null, because it falls back to a default UserEntity.
        val adapter = getAdapter() as UserProfileBaseAdapter
        val user = adapter.user

        val tvTitle = helper.getView<TextView>(R.id.tv_label_about_me)
        val tvContent = helper.getView<ExpandableTextView>(R.id.tv_content_about_me)
        // Hidden first on every bind because view holders are recycled: only the quote branch
        // shows the author line, and without this reset a row reused from a quote would keep
        // showing it.
        helper.setGone(R.id.tv_profile_author,true)

        // Matching is on the tag's string value; a tag with no branch here gets no title, body or
        // height update.
        when (item) {
            TYPE_ABOUT_ME -> {
                initAboutMe(user, tvContent, tvTitle, helper)
            }
            TYPE_ABOUT_MATCH -> {
                initAboutMatch(user, tvContent, tvTitle, helper)
            }
            TYPE_FRIENDLY_JOKE -> {
                initFriendlyJoke(user, tvContent, tvTitle, helper)
            }
            TYPE_EXPERIENCE_CONDITION -> {
                initExperienceCondition(user, tvContent, tvTitle, helper)
            }
            TYPE_MY_FAVORITE_IS -> {
                initFavoriteIs(user, tvContent, tvTitle, helper)
            }
            TYPE_MY_PERSONALITY -> {
                initPersonality(user, tvContent, tvTitle, helper)
            }
            TYPE_QUOTE -> {
                initQuoteStory(user, tvContent, tvTitle, helper)
            }
            TYPE_RECOMMEND_COMMUNITY -> {
                initRecommendCommunity(user, tvContent, tvTitle, helper)
            }
            TYPE_WISH_GOAL -> {
                initWishGoal(user, tvContent, tvTitle, helper)
            }
        }
    }

    /**
     * The title resource is formatted with the app's short name as its argument.
     */
    private fun initRecommendCommunity(user: UserEntity, tvContent: ExpandableTextView, tvTitle: TextView, helper: BaseViewHolder) {
        val apName = string(com.ralrofen.common.R.string.app_short_name)
        tvTitle.text = string(com.ralrofen.common.R.string.label_recommend_community_s, apName)
        val content = user.thingsRecommendToCommunity.content.replaceBlankLeaveOne("\n")
        if (content.isNotEmpty()) {
            // Both height branches are written on each bind, since a recycled row may still carry
            // the zero height from an empty section; a collapsed row stays in the list but takes
            // no space.
            helper.itemView.layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
            tvContent.setOriginalText(content)
        } else {
            helper.itemView.layoutParams.height = 0
        }

    }

    private fun initWishGoal(user: UserEntity, tvContent: ExpandableTextView, tvTitle: TextView, helper: BaseViewHolder) {
        tvTitle.text = string(com.ralrofen.common.R.string.app_center_my_life_wish_title)
        // A null wishGoal or a null content gives null here, which collapses the row just as an
        // empty string does.
        val content = user.wishGoal?.content?.replaceBlankLeaveOne("\n")

        if (content.isNullOrEmpty().not()) {
            helper.itemView.layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
            // The isNullOrEmpty check above guarantees content is non-null at this point.
            tvContent.setOriginalText(content!!)
        } else {
            helper.itemView.layoutParams.height = 0
        }

    }

    private fun initPersonality(user: UserEntity, tvContent: ExpandableTextView, tvTitle: TextView, helper: BaseViewHolder) {
        tvTitle.text = string(com.ralrofen.common.R.string.label_my_personality)
        // personalityDesc is read directly, with no null-safe call, unlike wishGoal above.
        val content = user.personalityDesc.replaceBlankLeaveOne("\n")
        if (content.isNotEmpty()) {
            helper.itemView.layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
            tvContent.setOriginalText(content)
        } else {
            helper.itemView.layoutParams.height = 0
        }

    }

    private fun initQuoteStory(user: UserEntity, tvContent: ExpandableTextView, tvTitle: TextView, helper: BaseViewHolder) {
        val authorTv = helper.getView<TextView>(R.id.tv_profile_author)
        tvTitle.text = string(com.ralrofen.common.R.string.edit_profile_quote_story)
        // Author visibility is decided apart from the quote body, so the author line is set even
        // when the row below is collapsed to zero height.
        if (user.myFavoriteDailyQuotes.smallerContent.isNotEmpty()){
            authorTv.visible()
            authorTv.text = string(com.ralrofen.common.R.string.profile_author,user.myFavoriteDailyQuotes.smallerContent)
        }else{
            authorTv.gone()
        }

        val content = user.myFavoriteDailyQuotes.content.replaceBlankLeaveOne("\n")
        if (content.isNotEmpty()) {
            helper.itemView.layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
            // The body is wrapped in a leading line break and double quotes: content abc is shown
            // as a newline followed by "abc".
            tvContent.setOriginalText("\n\"$content\"")
        } else {
            helper.itemView.layoutParams.height = 0
        }

    }

    private fun initExperienceCondition(user: UserEntity, tvContent: ExpandableTextView, tvTitle: TextView, helper: BaseViewHolder) {

        tvTitle.text = string(com.ralrofen.common.R.string.label_profile_experience_tip)

        // Same rule as the other sections: whether learnedFromExperience is empty after
        // replaceBlankLeaveOne decides the row height.
        val content = user.learnedFromExperience.replaceBlankLeaveOne("\n")
        if (content.isNotEmpty()) {
            helper.itemView.layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
            tvContent.setOriginalText(content)
        } else {
            helper.itemView.layoutParams.height = 0
        }

    }


    private fun initAboutMe(user: UserEntity, tvContent: ExpandableTextView, tvTitle: TextView, helper: BaseViewHolder) {
        tvTitle.text = string(com.ralrofen.common.R.string.label_about_me)
        val content = user.about.replaceBlankLeaveOne("\n")
        if (content.isNotEmpty()) {
            helper.itemView.layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
            tvContent.setOriginalText(content)
        } else {
            helper.itemView.layoutParams.height = 0
        }

    }

    private fun initFriendlyJoke(user: UserEntity, tvContent: ExpandableTextView, tvTitle: TextView, helper: BaseViewHolder) {
        // The count is appended in parentheses, so a count of 3 gives the label followed by (3); a
        // count of 0 leaves the parentheses empty.
        tvTitle.text = "${string(com.ralrofen.common.R.string.edit_profile_friendly_jokes)}(${if(user.friendlyJokeCnt == 0) ""  else user.friendlyJokeCnt.toString()})"
        val content = user.friendlyJoke.replaceBlankLeaveOne("\n")
        if (content.isNotEmpty()) {
            helper.itemView.layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
            tvContent.setOriginalText(content)
        } else {
            helper.itemView.layoutParams.height = 0
        }

    }

    private fun initFavoriteIs(user: UserEntity, tvContent: ExpandableTextView, tvTitle: TextView, helper: BaseViewHolder) {

        tvTitle.text = string(com.ralrofen.common.R.string.label_my_fav_is)

        // The body comes from the content of userFavorites, with the same collapse rule when it is
        // empty.
        val content = user.userFavorites.content.replaceBlankLeaveOne("\n")
        if (content.isNotEmpty()) {
            helper.itemView.layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
            tvContent.setOriginalText(content)
        } else {
            helper.itemView.layoutParams.height = 0
        }
    }

    private fun initAboutMatch(user: UserEntity, tvContent: ExpandableTextView, tvTitle: TextView, helper: BaseViewHolder) {

        tvTitle.text = string(com.ralrofen.common.R.string.About_my_match)

        // matchAbout supplies the body; an empty result collapses the row to zero height.
        val content = user.matchAbout.replaceBlankLeaveOne("\n")
        if (content.isNotEmpty()) {
            helper.itemView.layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT
            tvContent.setOriginalText(content)
        } else {
            helper.itemView.layoutParams.height = 0
        }
    }
}
