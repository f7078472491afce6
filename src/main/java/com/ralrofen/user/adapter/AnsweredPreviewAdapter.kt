/*
 * Renders a profile's questions in rows, each comparing the profile owner's answer (profAnswerId)
 * with the viewing user's own answer (userAnswerId). Both are looked up in the question's answer
 * list. When the viewer has not answered, lock icons and an "answer to unlock" prompt are shown
 * and the owner's answer is hidden. When the viewer is the profile owner, a final step hides the
 * self-side views and leaves only the owner's answer. Several views forward their clicks to the
 * answer button, which invokes the callback registered through setOnAnswerCallback.
 */
package com.ralrofen.user.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.AnswerEntity
import com.ralrofen.common.data.entity.ProfileQuestionEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.user.R

class AnsweredPreviewAdapter(
    val userId: String,
    val avatar: String,
    data: MutableList<ProfileQuestionEntity>
) : BaseQuickAdapter<ProfileQuestionEntity, BaseViewHolder>(R.layout.item_answered_preview, data) {

    /**
     * Read lazily once per adapter and then cached, so later changes to the logged-in user are not
     * seen here; the later `!!` uses require it to be non-null by the first bind.
     */
    private val mySelf: UserEntity? by lazy { UserManager.instance.user }

    /**
     * Stays null until setOnAnswerCallback is called; button clicks before that do nothing because
     * of the safe call at the invocation.
     */
    private var onAnswerCallback: ((Int, ProfileQuestionEntity, AnswerEntity?) -> Unit)? = null // 点击回答

    fun setOnAnswerCallback(onAnswerCallback: (Int, ProfileQuestionEntity, AnswerEntity?) -> Unit) {
        this.onAnswerCallback = onAnswerCallback
    }

    override fun convert(holder: BaseViewHolder, item: ProfileQuestionEntity) {
        val clBack = holder.getView<ConstraintLayout>(R.id.cl_back)
        val userAnswer = holder.getView<TextView>(R.id.tv_answered)
        val userQuestion = holder.getView<TextView>(R.id.tv_question)
        val userAvatar = holder.getView<ImageView>(R.id.iv_avatar)
        val userBack = holder.getView<TextView>(R.id.tv_answer)
        val mySelfAnswer = holder.getView<TextView>(R.id.tv_answered_self)
        val mySelfAvatar = holder.getView<ImageView>(R.id.iv_avatar_self)
        val viewLayer = holder.getView<View>(R.id.view_layer)
        val ivLock = holder.getView<ImageView>(R.id.iv_answer_lock)
        val ivUnLock = holder.getView<ImageView>(R.id.iv_answer_to_unlock)
        val lineOfDemarcation = holder.getView<View>(R.id.line_of_demarcation)

        userQuestion.text = item.question

        // firstOrNull yields null when no answer carries the matching id, for example an empty
        // answers list or an unset id. A null here leaves the owner's answer text null.
        val ans = item.answers.firstOrNull { it.answerId == item.profAnswerId }
        val selfAns = item.answers.firstOrNull { it.answerId == item.userAnswerId }

        userAnswer.text = ans?.answer
        ans?.let {
            userAnswer.text = it.answer
            // post defers the check until after layout, when lineCount is known. A one-line answer
            // gets 6dp of top padding and a multi-line answer gets none. The explicit reset
            // matters because recycled rows keep padding from earlier binds.
            userAnswer.post {
                if (userAnswer.lineCount == 1) {
                    userAnswer.setPadding(0, 6.dp2Px(), 0, 0)
                } else {
                    userAnswer.setPadding(0, 0, 0, 0)
                }
            }
        }

        // A null selfAns means the viewer has no matching answer. This branch also sets the button
        // label to "ANSWER" rather than "ANSWER AGAIN" and passes null to the callback.
        if (selfAns == null) {
            viewLayer.gone()
            ivLock.visible()
            ivUnLock.visible()
            userAnswer.gone()
            userBack.text = "ANSWER"
            mySelfAnswer.text = "answer to unlock"
            mySelfAnswer.setTextColor(context.color(com.ralrofen.common.R.color.color_666666))
        } else {
            viewLayer.gone()
            ivLock.gone()
            ivUnLock.gone()
            userAnswer.visible()
            userBack.text = "ANSWER AGAIN"
            mySelfAnswer.text = selfAns.answer
            mySelfAnswer.setTextColor(context.color(com.ralrofen.common.R.color.text_theme))
        }

        // Same deferred one-line padding rule as above, applied to the viewer's answer or the
        // unlock prompt, whichever text was just set.
        mySelfAnswer.post {
            if (mySelfAnswer.lineCount == 1) {
                mySelfAnswer.setPadding(0, 6.dp2Px(), 0, 0)
            } else {
                mySelfAnswer.setPadding(0, 0, 0, 0)
            }
        }

        // bindingAdapterPosition is read at click time, not bind time, so it reflects moves since
        // binding and can be RecyclerView.NO_POSITION (-1) if the row was removed.
        userBack.click {
            onAnswerCallback?.invoke(holder.bindingAdapterPosition, item, selfAns)
        }
        // The overlay, the viewer's answer and both lock icons all route through
        // userBack.performClick, so every tap ends in the single callback set up above.
        viewLayer.click(action = {
            userBack.performClick()
        })
        mySelfAnswer.click(action = {
            userBack.performClick()
        })
        ivLock.click {
            userBack.performClick()
        }
        ivUnLock.click {
            userBack.performClick()
        }

        // 用户头像
        userAvatar.load(
            avatar,
            "option_circle",
            false,
            com.ralrofen.common.R.drawable.svg_man_circle,
            com.ralrofen.common.R.drawable.svg_man_circle
        )

        // 本地头像
        mySelfAvatar.load(
            mySelf!!.avatar,
            "option_circle",
            false,
            com.ralrofen.common.R.drawable.svg_man_circle,
            com.ralrofen.common.R.drawable.svg_man_circle
        )

        // Runs after the branches above and overrides their visibility, so for the owner's own
        // profile the lock state and self answer never show.
        if (mySelf!!.userId == userId) {
            lineOfDemarcation.gone()
            viewLayer.gone()
            ivLock.gone()
            ivUnLock.gone()
            mySelfAvatar.gone()
            mySelfAnswer.gone()
            userAnswer.visible()
            userBack.gone()
        }
    }

}
