/*
 * Shows a list of questions, each with its own nested list of comments and an inline box for
 * posting a comment. setData flattens each question's comments into tagged parent/reply pairs,
 * keyed by question id. onBindViewHolder builds a new nested adapter from those pairs, registers
 * it with the controller under the row position, and passes it the listeners set at that moment.
 * Listeners should be set before rows are bound, because each bind captures their current values.
 * The unsent text for each question is kept on its entity through a per-holder TextWatcher, so it
 * survives view recycling.
 */
package com.ralrofen.user.adapter.specificQuestion

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.QuestionEntity
import com.ralrofen.common.data.entity.SpecificQuestionCommentBaseEntity
import com.ralrofen.common.data.entity.SpecificQuestionCommentEntity
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.goProfile
import com.ralrofen.common.view.NestEditView
import com.ralrofen.common.widget.ExpandableTextView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import com.ralrofen.user.R
import com.ralrofen.user.adapter.specificQuestion.controller.SpecificQuestionCommentsController
import com.ralrofen.user.adapter.specificQuestion.controller.SpecificQuestionCommentsControllerWrapper

class SpecificQuestionsAdapter : RecyclerView.Adapter<SpecificQuestionsAdapter.SpecificQuestionsViewHolder>() {
    companion object {
        // item type
        const val SPECIFIC_COMMENT_CHILD = 1
        /**
         * Tags used as the first element of each flattened pair: a top-level comment is tagged
         * PARENT, and each of its replies is tagged CHILD.
         */
        const val SPECIFIC_COMMENT_PARENT = 0
        const val SPECIFIC_SHOW_MORE = 3
    }

    // data
    val controller = SpecificQuestionCommentsController()
    /**
     * Stays null until setData runs. While it is null, addQuestion and removeQuestion do nothing
     * and getItemCount returns 0.
     */
    var questions: MutableList<QuestionEntity>? = null
        private set
    /**
     * Maps a question id to its flattened comment list. setData overwrites entries only for the
     * ids it is given.
     */
    private val comments = hashMapOf<String, ArrayList<Pair<Int, SpecificQuestionCommentBaseEntity>>>()

    // property
    private var userId: String = ""
    private var isShowComment = true
    private var isShowMenu = true

    // listener
    private var onMenuClick: ((index: Int, question: QuestionEntity) -> Unit)? = null
    private var onReplyOrDelClick: ((index: Int, isDel: Boolean, comment: SpecificQuestionCommentBaseEntity) -> Unit)? = null
    private var onCommentClick: ((index: Int, questionId: String, editText: EditText) -> Unit)? = null
    private var viewProfile: ((SpecificQuestionCommentBaseEntity) -> Unit)? = null
    private var reportClick: ((String) -> Unit)? = null
    private var blockClick: ((Boolean,String) -> Unit)? = null

    /**
     * Read once, on first access. A user change after that is not seen by this adapter.
     */
    private val mySelf: UserEntity? by lazy {
        return@lazy UserManager.instance.user
    }

    private var isBlock = false

    fun setUserId(userId: String) {
        this.userId = userId
    }

    /**
     * Row order follows the map's insertion order. This method does not notify, so the caller must
     * refresh the list afterwards.
     */
    fun setData(refMap: LinkedHashMap<QuestionEntity, List<SpecificQuestionCommentEntity>>) {
        refMap.keys.forEach {
            comments[it.questionId] = genSpecificQuestionComment(refMap[it])
        }
        questions = refMap.keys.toMutableList()

    }

    fun setViewStatus(isShowComment: Boolean, isShowMenu: Boolean) {
        this.isShowComment = isShowComment
        this.isShowMenu = isShowMenu
    }

    /**
     * The new question goes to the top. It has no entry in comments, so its nested list binds
     * empty.
     */
    fun addQuestion(questionEntity: QuestionEntity) {
        questions?.let {
            it.add(0, questionEntity)
            notifyDataSetChanged()
        }
    }

    fun getQuestion(index: Int): QuestionEntity? {
        return questions?.getOrNull(index)
    }

    /**
     * An index out of range makes removeAt throw.
     */
    fun removeQuestion(index: Int) {
        questions?.let {
            it.removeAt(index)
            notifyDataSetChanged()
        }
    }

    fun setOnMenuClick(onMenuClick: (Int, QuestionEntity) -> Unit) {
        this.onMenuClick = onMenuClick
    }

    fun setOnReplyClick(onReplyOrDelClick: (index: Int, isDel: Boolean, comment: SpecificQuestionCommentBaseEntity) -> Unit) {
        this.onReplyOrDelClick = onReplyOrDelClick
    }

    fun setOnCommentClick(onCommentClick: (Int, String, EditText) -> Unit) {
        this.onCommentClick = onCommentClick
    }

    fun setOnViewProfileListener(viewProfile: (SpecificQuestionCommentBaseEntity) -> Unit) {
        this.viewProfile = viewProfile
    }

    fun setOnReportClickListener(reportClick: (String) -> Unit) {
        this.reportClick = reportClick
    }

    fun setOnBlockClickListener(blockClick: (Boolean,String) -> Unit) {
        this.blockClick = blockClick
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpecificQuestionsViewHolder {
        return SpecificQuestionsViewHolder(
            UIHelper.inflate(parent.context, R.layout.item_specific_questions, parent, false)
        )
    }

    fun setIsBlock(isBlock: Boolean) {
        this.isBlock = isBlock
    }

    override fun onBindViewHolder(holder: SpecificQuestionsViewHolder, position: Int) {
        // This position is captured by every click and text closure below, so each callback
        // reports the row as it was at bind time.
        val bindingPosition = holder.bindingAdapterPosition
        val entity = questions?.get(bindingPosition)
        val adapter =
            SpecificQuestionCommentsAdapter(bindingPosition, onReplyOrDelClick, viewProfile, reportClick, blockClick)

        if (entity != null) {
            comments[entity.questionId]?.let { adapter.setOriginalData(it) }
        }

        var isNotComment = true
        // If the current user already authored any item in this question's nested list, the
        // comment box is hidden (see the visibility rule below).
        adapter.data.forEach { if (it.second.authorId == mySelf?.userId) isNotComment = false }

        holder.rvQuestions.layoutManager = LinearLayoutManager(holder.rvQuestions.context)
        holder.rvQuestions.adapter = adapter

        // When there are more than five items, the count drops one. For example, 7 items show 6, a
        // single item shows "1 Answer", and 3 items show 3.
        holder.answerCount.text =
            if (adapter.data.size > 5) {
                string(com.ralrofen.common.R.string.label_answer_count, adapter.data.size - 1)
            } else if (adapter.data.size == 1) {
                "1 Answer"
            } else {
                string(com.ralrofen.common.R.string.label_answer_count, adapter.data.size)
            }
        holder.answerCount.gone()

        val wrapper = SpecificQuestionCommentsControllerWrapper(adapter)
        // Lets the controller reach this row's nested adapter by its position.
        controller.putWrapper(bindingPosition, wrapper)

        entity?.let { holder.tvTitle.setOriginalText("\"${it.question}\"") }

        // The menu appears only when the profile being shown belongs to the logged-in user and
        // menus are enabled.
        val isSame = userId == mySelf?.userId
        holder.ivSpecificMenu.apply {
            visible(isSame && isShowMenu)
            click { entity?.let { onMenuClick?.invoke(bindingPosition, it) } }
        }

        // Posting is gated by needVerify. Once it passes, the listener gets the EditText to read
        // the text, the stored draft is cleared, and the box is hidden. The entity!! throws if the
        // row had no question.
        holder.tvCommentPost.click {
            needVerify(holder.itemView.context) {
                onCommentClick?.invoke(bindingPosition, entity!!.questionId, holder.etComment)
                questions?.get(bindingPosition)?.questionComments = ""
                holder.gpComment.gone()
            }
        }
        holder.ivCommentAvatar.click {
            goProfile(userId = UserManager.instance.user!!.userId)
        }

        // The box shows only if the user has not commented yet, comments are enabled, and the row
        // is not blocked.
        holder.gpComment.visible(isNotComment && isShowComment && !isBlock)
        holder.ivCommentAvatar.load(mySelf!!.avatar, "option_circle")

        // The old watcher must be removed before setText. Otherwise a recycled holder would write
        // this question's text into the draft of the question it showed before.
        holder.commentWatcher?.let { holder.etComment.removeTextChangedListener(it) }
        holder.etComment.setText(entity?.questionComments)
        holder.commentWatcher = object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(editable: Editable?) {
                // getOrNull keeps a row that was removed after binding from throwing.
                questions?.getOrNull(bindingPosition)?.questionComments = editable.toString()
            }
        }
        holder.etComment.addTextChangedListener(holder.commentWatcher)
    }

    /**
     * Builds a flat list in which each comment is followed by its replies, and each reply's refId
     * is set to its parent's id. For example, comment A with replies B and C gives
     * [(0,A),(1,B),(1,C)], and B and C both get refId A.id. A null input gives an empty list.
     */
    private fun genSpecificQuestionComment(commentsList: List<SpecificQuestionCommentEntity>?): ArrayList<Pair<Int, SpecificQuestionCommentBaseEntity>> {
        val list = ArrayList<Pair<Int, SpecificQuestionCommentBaseEntity>>()
        commentsList?.let {
            for (item in it) {
                item.refId = item.id
                list.add(SPECIFIC_COMMENT_PARENT to item)
                for (comment in item.comments) {
                    comment.refId = item.refId
                    list.add(SPECIFIC_COMMENT_CHILD to comment)
                }
            }
        }
        return list
    }

    override fun getItemCount(): Int {
        return questions?.size ?: 0
    }


    /**
     * Finds its views once. The init block starts the post button disabled and sets the input
     * padding.
     */
    inner class SpecificQuestionsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: ExpandableTextView = itemView.findViewById(R.id.tv_specific_question_title)
        val rvQuestions: RecyclerView = itemView.findViewById(R.id.rv_specific_question_detail)
        val ivSpecificMenu: ImageView = itemView.findViewById(R.id.iv_specific_menu)
        val ivCommentAvatar: ImageView = itemView.findViewById(R.id.iv_comment_avatar)
        val gpComment: Group = itemView.findViewById(R.id.gp_b_comment)
        val answerCount: TextView = itemView.findViewById(R.id.tv_answer_count)
        val etComment: NestEditView = itemView.findViewById(R.id.et_comment)
        val tvCommentPost: TextView = itemView.findViewById(R.id.tv_comment_post)
        var commentWatcher: TextWatcher? = null

        init {
            checkCommentInput(itemView.context)
            initReplyCommentListener(itemView.context)
            initPaddingBySendView()
        }

        private fun initReplyCommentListener(context: Context) {
            etComment.doAfterTextChanged {
                checkCommentInput(context, it.toString())
            }
        }

        /**
         * The button is enabled and given the theme colour only when the trimmed text is not
         * empty. The default empty string gives the disabled, sub-theme state.
         */
        fun checkCommentInput(context: Context, content: String = "") {
            tvCommentPost.isEnabled = content.trim().isNotEmpty()

            if (content.trim().isNotEmpty()) {
                tvCommentPost.setTextColor(
                    context.color(com.ralrofen.common.R.color.text_theme)
                )
            } else {
                tvCommentPost.setTextColor(
                    context.color(com.ralrofen.common.R.color.text_sub_theme)
                )
            }
        }

        // keep the input text clear of the send button
        private fun initPaddingBySendView() {
            // This is posted so it runs after layout, when the button's width is known. The right
            // padding is set to that width so the text stops before the button.
            etComment.post {
                etComment.setPadding(
                    dp2Px(16), dp2Px(16), tvCommentPost.width, dp2Px(16)
                )
            }
        }
    }

}
