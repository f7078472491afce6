/*
 * Renders one profile list row for two item keys, read from the adapter's shared user: the string
 * "11" shows the user's answered fun-question count, and "21" shows the user's own specific
 * question. Each branch collapses the row to zero height when there is nothing to show. Otherwise
 * it restores wrap-content height, fills the labels and sets a click that opens a route. When the
 * viewed user is blocked and is not the signed-in user, the click first runs the callback given to
 * setUnblockCallback, and it navigates only when that callback calls onComplete; with no callback
 * set, the click does nothing. notifyFunQuestion asks the adapter to rebind the "11" row.
 */
package com.ralrofen.profile.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.chad.library.adapter.base.provider.BaseItemProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.profile.R

class UserProfileFunQuestionsProvider : BaseItemProvider<Any>() {

    /**
     * Parses on every read and yields 11, the same text as the fun-question item key that convert
     * matches.
     */
    override val itemViewType: Int
        get() = Integer.parseInt("11")

    override val layoutId: Int
        get() = R.layout.item_profile_fun_questions
    /**
     * Receives the navigation step as onComplete, so the route opens only if and when the callback
     * runs it.
     */
    private var unblock: ((onComplete: () -> Unit) -> Unit)? = null

    fun setUnblockCallback(unblock: ((onComplete: () -> Unit) -> Unit)?) {
        this.unblock = unblock
    }

    /**
     * Items are compared as strings; any other value leaves the holder as it was, including its
     * height and click listener from an earlier bind.
     */
    override fun convert(helper: BaseViewHolder, item: Any) {
        val user = (getAdapter() as UserProfileBaseAdapter).user
        when (item) {
            "11" -> {
                funQuestion(user, helper)
            }
            "21" -> {
                specificQuestion(user, helper)
            }
        }
    }

    private fun specificQuestion(
        user: UserEntity,
        holder: BaseViewHolder
    ) {
        // A null myQuestion counts as 0, so the row is collapsed both when there is no question
        // and when the count is zero or negative.
        if ((user.myQuestion?.questionCount ?: 0) > 0) {
            holder.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            val tvLabelQuestions: TextView =
                holder.getView(R.id.tv_label_questions)
            val tvQuestionsInfo: ExpandableTextView = holder.getView(R.id.tv_questions_info)
            tvQuestionsInfo.visible()
            val tvQuestionsCount: TextView = holder.getView(R.id.tv_questions_count)
            if ((user.myQuestion?.questionCount ?: 0) > 0) {
                tvQuestionsCount.gone()
            }
            // The title is the localized label followed by the count, e.g. a count of 3 gives the
            // label plus " (3)".
            tvLabelQuestions.text = "${string(com.ralrofen.common.R.string.label_specific_questions_title)}${
                if ((user.myQuestion?.questionCount ?: 0) > 0) " (${user.myQuestion?.questionCount})" else ""
            }"
            // myQuestion cannot be null here, because a null value would have produced 0 in the
            // check above.
            tvQuestionsInfo.setOriginalText(user.myQuestion!!.question)
            holder.itemView.click {
                if (user.isBlocked && user.userId != UserManager.instance.user?.userId) {
                    unblock?.invoke {
                        go("/user/specificQuestions") {
                            withString("profId", user.userId)
                            withBoolean("show_add_button", false)
                        }
                    }
                } else {
                    go("/user/specificQuestions") {
                        withString("profId", user.userId)
                        withBoolean("show_add_button", false)
                    }
                }
            }
        } else {
            // A zero height hides the row while keeping it in the adapter data; a later bind with
            // a positive count sets WRAP_CONTENT again.
            holder.itemView.layoutParams.height = 0
        }
    }

    /** 趣味问题：已回答数量及点击跳转
     * @param user 用户
     * @param holder 父View
     */
    private fun funQuestion(
        user: UserEntity,
        holder: BaseViewHolder
    ) {
        // A null answer entity collapses the row in the same way as the specific-question branch.
        val questionEntity = user.funQuestionAnswer
        if (questionEntity != null) {
            val tvLabelQuestions: TextView = holder.getView(R.id.tv_label_questions)
            val tvQuestionCount: TextView = holder.getView(R.id.tv_questions_count)
            tvLabelQuestions.text = string(com.ralrofen.common.R.string.question_title_user_profile)
            holder.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // The count text is written only when total > 0. Otherwise the count view is
            // hidden.
            val total = user.funQuestionAnswer?.answeredCount ?: 0
            if (total > 0) {
                tvQuestionCount.visible()
                val str = StringBuilder()
                // For example, with total 5, viewing another user who shares 2 questions, the text
                // is the answered string for 5, a space, then the in-common string for 2.
                str.append(string(com.ralrofen.common.R.string._answered_new, total))
                val mUser =
                    UserManager.instance.user
                // Requires a signed-in user, because the !! throws when UserManager has none; the
                // in-common part is added only when viewing someone else.
                if (user.userId != mUser!!.userId) {
                    val count = user.sameQuestionCount
                    if (count > 0) {
                        str.append(" ")
                        // Both branches format the same in-common resource, so singular and plural
                        // counts read alike.
                        if (count > 1) {
                            str.append(string(com.ralrofen.common.R.string.in_common, count.toString()))
                        } else {
                            str.append(string(com.ralrofen.common.R.string.in_common, count.toString()))
                        }
                    }
                }
                tvQuestionCount.text = str.toString()
            } else {
                tvQuestionCount.gone()
            }
            // The layout is shared with the specific-question branch, so its info view is hidden
            // explicitly here.
            holder.getView<View>(R.id.tv_questions_info).gone()
            holder.itemView.click {
                if (user.isBlocked && user.userId != UserManager.instance.user?.userId) {
                    unblock?.invoke {
                        go("/user/answeredPreview") {
                            withString("answered_avatar", user.avatar)
                            withString("user_id", user.userId)
                        }
                    }
                } else {
                    go("/user/answeredPreview") {
                        withString("answered_avatar", user.avatar)
                        withString("user_id", user.userId)
                    }
                }
            }
        } else {
            holder.itemView.layoutParams.height = 0
        }
    }

    /**
     * Rebinds the first "11" item and passes "11" as the payload; nothing happens while the
     * provider is not attached to an adapter.
     */
    fun notifyFunQuestion() {
        getAdapter().run {
            if (this != null) {
                val position = data.indexOfFirst { it == "11" }
                notifyItemChanged(position, "11")
            }
        }
    }
}
