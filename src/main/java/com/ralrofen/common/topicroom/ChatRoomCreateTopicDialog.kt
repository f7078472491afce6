/*
 * Shows a full-screen form for creating a topic chat room, or editing one when old values are
 * passed in, with a title, a description and a cover picked from a grid. onCreate installs the
 * input filters, then initView fills in the old values, loads the cover list, wires the listeners
 * and builds the cover adapter last. Every edit to the title, the description or the cover goes
 * through updateSubmitCreateTopic, which shares the title, description and selectTopicCoverEntity
 * state to decide whether submitting is allowed. Submitting cleans up the whitespace and then
 * calls either the create or the update API, hands the result to the callback and posts it on the
 * event bus. The back arrow and the back key both lead to showBackDialog, which closes at once or
 * asks first.
 */
package com.ralrofen.common.topicroom

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeConfig
import com.ralrofen.common.data.entity.ChatRoomTopicCreateEntity
import com.ralrofen.common.data.entity.TopicCoverEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.TopicRoomEditEvent
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.LengthInputFilter
import com.ralrofen.common.extend.load
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.dialog.LoadingDialog
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.getDp
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.libs.utils.UIHelper

/**
 * A non-empty oldTitle switches the labels to edit mode, and a non-null oldRoomId makes submit
 * call the update API instead of create. createTopicSuccess receives the created or rebuilt
 * entity, and the dialog listens for keys itself so that it can intercept back.
 */
class ChatRoomCreateTopicDialog(
    context: Context,
    private val oldTitle: String = "",
    private val oldDescription: String = "",
    private val oldCoverId: String? = null,
    private val oldRoomId: String? = null,
    private val oldOwnerId: String? = null,
    private val createTopicSuccess: (ChatRoomTopicCreateEntity) -> Unit
) : Dialog(context, com.ralrofen.libs.R.style.fullscreen_dialog), DialogInterface.OnKeyListener {
    private val etContent: EditText by bind(R.id.etContent)
    private val tvLimit: TextView by bind(R.id.tvLimit)
    private val tvTextCount: TextView by bind(R.id.tvTextCount)
    private val etDesContent: EditText by bind(R.id.etDesContent)
    private val tvDesLimit: TextView by bind(R.id.tvDesLimit)
    private val tvDesTextCount: TextView by bind(R.id.tvDesTextCount)
    private val ivBack: ImageView by bind(R.id.ivBack)
    private val tvCreateTopic: TextView by bind(R.id.tvCreateTopic)
    private val tvCreateTopicTitle: TextView by bind(R.id.tvCreateTopicTitle)
    private val rvCover: RecyclerView by bind(R.id.rvCover)
    private val svChatroom: NestedScrollView by bind(R.id.sv_create_chatroom)
    /**
     * These mirror the two text fields through their change listeners and are compared against the
     * old values to enable submit and to decide what the discard prompt clears.
     */
    private var title = ""
    private var description = ""

    /**
     * Built on first use. Confirming clears only the fields whose text differs from the old value,
     * so an unchanged title or description is kept before the dismiss.
     */
    private val backNoticeDlg by lazy {
        CustomAlertDialog(
            context,
            content = string(R.string.label_discard_your_post),
            leftText = string(R.string.label_NO),
            rightText = string(R.string.label_YES),
            leftAction = {
                dismiss()
            },
            rightAction = {
                if (title != oldTitle) {
                    title = ""
                    etContent.setText("")
                }
                if (description != oldDescription) {
                    description = ""
                    etDesContent.setText("")
                }
                dismiss()
            }
        )
    }
    /**
     * The getter creates the dialog on first read, so calls through the safe-call operator always
     * reach a real instance.
     */
    private var loadingDialog: LoadingDialog? = null
        get() {
            if (field == null) {
                field = LoadingDialog(context)
            }
            return field
        }

    /**
     * This is the cover currently chosen. Null, or an empty coverId, keeps submit disabled, and in
     * edit mode its id is compared with oldCoverId to detect a change.
     */
    private var selectTopicCoverEntity: TopicCoverEntity? = null
    /**
     * Assigned only in initCover, at the end of initView, so the asynchronous config callback
     * checks isInitialized before touching it.
     */
    private lateinit var topicCoverAdapter: TopicCoverAdapter
    /**
     * Starts as the manager's local backgrounds. updateTypeConfig replaces it with the config
     * list, and the adapter copies whatever it holds when initCover runs.
     */
    private var localTopicBackgroundData: List<TopicCoverEntity> =
        TopicRoomBackgroundManager.instance.localTopicRoomBackground

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(UIHelper.inflate(context, R.layout.dialog_chat_room_create_topic))
        // With ADJUST_NOTHING the window neither resizes nor pans when the keyboard opens, so the
        // layout stays fixed.
        window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        // Runs before initView so the length and emoji filters are already in place when setText
        // fills in the old title and description.
        initLimitText()
        initView()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touches outside the two text fields hide the keyboard, and the event still reaches the
        // normal dialog handling.
        hideInputWhenTouchOtherView(event, listOf(etContent, etDesContent))
        return super.onTouchEvent(event)
    }

    private fun initView() {

        // Runs first so that, when the config is cached, selectTopicCoverEntity is already set
        // before the first updateSubmitCreateTopic call and before the adapter is built.
        updateTypeConfig()

        // A non-empty old title is what switches the button and header text to their update
        // strings.
        if (oldTitle.isNotEmpty()) {
            etContent.setText(oldTitle)
            title = oldTitle
            tvTextCount.text = title.length.toString()
            tvCreateTopic.text = string(R.string.update_my_topic_chatroom)
            tvCreateTopicTitle.text = string(R.string.update_topic_title)
        }
        if (oldDescription.isNotEmpty()) {
            etDesContent.setText(oldDescription)
            description = oldDescription
            updateDescription(description)
        }

        updateSubmitCreateTopic()

        ivBack.click {
            showBackDialog()
        }

        tvCreateTopic.click {
            // The loading dialog is closed by the onComplete or onError callbacks of whichever
            // request runs below.
            loadingDialog?.show()
            // Strip line breaks, collapse repeated whitespace and drop blank lines before submitting
            val filterNewTitle = title.replace(Regex("\\n"), "").replace(Regex("\\s{2,}"), " ")
                .replace(Regex("(?m)^\\s*$(\\n|\\r\\n)"), "")
            // Because \s also matches newlines, runs of blank characters in the description
            // collapse to one space: "Hi\n\n  there" becomes "Hi there", and the result is trimmed
            // when sent.
            val filterNewDescription =
                description.replace(Regex("\\s{2,}"), " ").replace(Regex("(?m)^\\s*$(\\n|\\r\\n)"), "")
            // A null room id means a new room is created; otherwise the existing room is updated.
            if (oldRoomId == null) {
                ApiService.api.createChatRoomTopicsList(
                    filterNewTitle,
                    filterNewDescription.trim(),
                    selectTopicCoverEntity?.coverId.orEmpty()
                ).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(onSuccess = {
                        if (it.coverUrl.isEmpty()) {
                            // If the server sends back no cover URL, the locally selected cover
                            // fills it in so listeners and the detail screen still have one.
                            it.coverUrl = selectTopicCoverEntity?.coverUrl.orEmpty()
                            it.coverId = selectTopicCoverEntity?.coverId.orEmpty()
                        }
                        EventBusHelper.post(TopicRoomEditEvent(it, initCreate = true))
                        createTopicSuccess(it)
                        etContent.setText("")
                        etDesContent.setText("")
                        "/message/topicDetailActivity".go(context) { with(it.jumpToTopicDetail()) }
                        loadingDialog?.dismiss()
                        dismiss()
                    }, onError = { e ->
                        Flog.e("=========oldTopicRoom error==${e.message}")
                        loadingDialog?.dismiss()
                        dismiss()
                    }, onComplete = {
                        Flog.e("=========createChatRoomTopics onComplete==")
                        loadingDialog?.dismiss()
                    }))
            } else {
                // When no cover is selected, the cover id falls back to oldCoverId so the room
                // keeps its current cover.
                ApiService.api.updateChatRoomTopics(
                    oldRoomId, filterNewTitle, filterNewDescription.trim(),
                    selectTopicCoverEntity?.coverId ?: oldCoverId
                ).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(onSuccess = {
                    if (it.result) {
                        // The entity is built only when the result flag is true, from the values
                        // that were submitted. The dialog is dismissed whatever the flag says.
                        val newChatRoom = ChatRoomTopicCreateEntity()
                        newChatRoom.roomId = oldRoomId
                        newChatRoom.title = filterNewTitle
                        newChatRoom.description = filterNewDescription.trim()
                        newChatRoom.coverId = "${selectTopicCoverEntity?.coverId}"
                        newChatRoom.coverUrl = "${selectTopicCoverEntity?.coverUrl}"
                        newChatRoom.userId = "$oldOwnerId"
                        createTopicSuccess(newChatRoom)
                        // Passes false where the create path sets initCreate to true, so receivers
                        // can tell an edit from a creation.
                        EventBusHelper.post(TopicRoomEditEvent(newChatRoom, false))
                        etContent.setText("")
                        etDesContent.setText("")
                    }
                    dismiss()
                }, onError = { e ->
                    Flog.e("=========oldTopicRoom error==${e.message}")
                    loadingDialog?.dismiss()
                    dismiss()
                }, onComplete = {
                    Flog.e("=========updateChatRoomTopics onComplete==")
                    loadingDialog?.dismiss()
                }))
            }
        }

        // Only afterTextChanged does any work. It runs after the filters have been applied, so
        // title and its count reflect the accepted text.
        etContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(text: Editable?) {
                title = text.toString()
                tvTextCount.text = title.length.toString()
                updateSubmitCreateTopic()
            }
        })

        // The minimum of 50 matches the description length that updateSubmitCreateTopic requires,
        // and the maximum of 100 matches the filter in initLimitText.
        etDesContent.wrapperContent(context, limitAction = {
            minCount = 50
            maxCount = 100
            alwaysShow = true
            padding = Rect(16.getDp().toInt(), 8.getDp().toInt(), 16.getDp().toInt(), 0)
        }, textChanged = {
            updateDescription(it.toString())
            updateSubmitCreateTopic()
            true
        })

        // The scroll view receives the touches the dialog would otherwise get. The listener hides
        // the keyboard itself and calls the base Dialog handler through super, so it does not go
        // through the overridden onTouchEvent a second time.
        svChatroom.setOnTouchListener { _, event ->
            hideInputWhenTouchOtherView(event, listOf(etContent, etDesContent))
            super@ChatRoomCreateTopicDialog.onTouchEvent(event)
        }
        // Without this listener the back key would use the dialog's default handling instead of
        // the discard check.
        setOnKeyListener(this)

        // Last, so the adapter copies the cover list as updateTypeConfig left it; in the cached
        // case that list already carries its selection flags.
        initCover()
    }

    /**
     * Besides storing the text, this hides the description counters, so the "/100" label set in
     * initLimitText is not shown after any description update.
     */
    private fun updateDescription(it: String) {
        description = it
        tvDesTextCount.gone()
        tvDesLimit.gone()
    }

    /**
     * Selection rule: when oldCoverId is null or "0", the first cover is selected; otherwise the
     * cover whose id matches is selected. For covers with ids 3 and 7 and oldCoverId "7", the
     * second cover is selected. If no id matches, nothing is selected and selectTopicCoverEntity
     * stays as it was.
     */
    private fun updateTypeConfig() {
        if (TypeConfig.instance.topicBackground.isEmpty()) {
            ApiService.api.getProfileOption().compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(onSuccess = {
                TypeConfig.instance.updateTypeConfig(it)
                localTopicBackgroundData = it.topicBackground.toMutableList()
                localTopicBackgroundData.forEachIndexed { index, topicCoverEntity ->
                    if (oldCoverId == null || oldCoverId == "0") {
                        topicCoverEntity.coverSelect = index == 0
                        selectTopicCoverEntity = localTopicBackgroundData.firstOrNull()
                    } else {
                        topicCoverEntity.coverSelect = topicCoverEntity.coverId == oldCoverId
                        if (topicCoverEntity.coverId == oldCoverId) {
                            selectTopicCoverEntity = topicCoverEntity
                        }
                    }
                }
                if (::topicCoverAdapter.isInitialized) {
                    topicCoverAdapter.setList(localTopicBackgroundData)
                }
            }))
        } else {
            // toMutableList copies the list but not the entities, so the coverSelect flags written
            // below land on the cached config objects too.
            localTopicBackgroundData = TypeConfig.instance.topicBackground.toMutableList()
            localTopicBackgroundData.forEachIndexed { index, topicCoverEntity ->
                if (oldCoverId == null || oldCoverId == "0") {
                    topicCoverEntity.coverSelect = index == 0
                    selectTopicCoverEntity = localTopicBackgroundData.firstOrNull()
                } else {
                    topicCoverEntity.coverSelect = topicCoverEntity.coverId == oldCoverId
                    if (topicCoverEntity.coverId == oldCoverId) {
                        selectTopicCoverEntity = topicCoverEntity
                    }
                }
            }
        }
    }

    /**
     * Three cases. Nothing has changed compared with the old values, so submit is disabled. Or the
     * title is blank, the description has fewer than 50 trimmed characters or no cover id is set,
     * so it is also disabled. Otherwise it is enabled. In create mode oldCoverId is null, so any
     * selected cover counts as a change; a title "Hi" with a 49-character description stays
     * disabled, and at 50 characters it becomes enabled.
     */
    private fun updateSubmitCreateTopic() {
        if (title.trim() == oldTitle.trim() && description.trim() == oldDescription.trim() && selectTopicCoverEntity?.coverId == oldCoverId) {
            tvCreateTopic.isEnabled = false
            tvCreateTopic.setTextColor(color(context, R.color.color_888888))
            tvCreateTopic.background = drawable(context, R.drawable.bg_input_field_frame)
        } else if (!(title.trim().isNotEmpty() && description.trim().length >= 50 && !selectTopicCoverEntity?.coverId.isNullOrEmpty())) {
            tvCreateTopic.isEnabled = false
            tvCreateTopic.setTextColor(color(context, R.color.color_888888))
            tvCreateTopic.background = drawable(context, R.drawable.bg_input_field_frame)
        } else {
            tvCreateTopic.isEnabled = true
            tvCreateTopic.background = drawable(context, R.drawable.bg_black_radius2_frame)
            tvCreateTopic.setTextColor(color(context, R.color.text_theme))
        }
    }


    private fun initLimitText() {
        // Titles are capped at 20 characters and descriptions at 100, with emoji blocked in both;
        // the counters read as count plus "/20" or "/100".
        etContent.filters = arrayOf(LengthInputFilter(20), EmojiInputFilter())
        tvTextCount.text = title.length.toString()
        tvLimit.text = "/20"
        etDesContent.filters = arrayOf(LengthInputFilter(100), EmojiInputFilter())
        tvDesTextCount.text = description.length.toString()
        tvDesLimit.text = "/100"
    }

    /**
     * If the text, with newlines removed, and the cover id all match the old values, the dialog
     * closes without asking. Otherwise the prompt appears if either field has text or the first
     * cover is not selected. Example: in create mode with both fields empty and the default first
     * cover selected, the id differs from null, yet the dialog still closes without a prompt.
     */
    private fun showBackDialog() {

        val newTitle = etContent.text.trim()
        val newDescription = etDesContent.text.trim()
        if ((newTitle.replace(Regex("\n"), "") == oldTitle.replace(Regex("\n"), "")) && (newDescription.replace(Regex("\n"), "") == oldDescription.replace(
                Regex("\n"), ""
            )) && selectTopicCoverEntity?.coverId == oldCoverId
        ) {
            dismiss()

        } else {

            if ((newTitle.isNotEmpty() || newDescription.isNotEmpty()) || !topicCoverAdapter.data[0].coverSelect) {
                backNoticeDlg.show()
            } else {
                dismiss()
            }

        }
    }

    /**
     * Returning true for the back key consumes it, so the dialog is not cancelled directly; all
     * other keys return false and keep their default handling.
     */
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                showBackDialog()
                return true
            }
            else -> {
                return false
            }
        }
    }

    /**
     * A three-column grid with 8dp spacing; nested scrolling is off so the grid moves with the
     * outer NestedScrollView.
     */
    private fun initCover() {
        topicCoverAdapter = TopicCoverAdapter()
        rvCover.isNestedScrollingEnabled = false
        rvCover.layoutManager = GridLayoutManager(rvCover.context, 3)
        rvCover.addGridItemDecoration(
            dp2Px(8),
            dp2Px(8),
            false,
            false,
            false
        )
        rvCover.adapter = topicCoverAdapter
    }

    /**
     * An inner class, so clicks can update the dialog's selectTopicCoverEntity and call
     * updateSubmitCreateTopic. Its initial list is a copy of localTopicBackgroundData taken at
     * construction.
     */
    inner class TopicCoverAdapter : BaseQuickAdapter<TopicCoverEntity, BaseViewHolder>(
        R.layout.dialog_chat_room_create_topic_cover_item, localTopicBackgroundData.toMutableList()
    ) {

        override fun convert(holder: BaseViewHolder, item: TopicCoverEntity) {
            with(holder.getView<ImageView>(R.id.imgTopicCover)) {
                // A bundled resource is loaded only when there is no URL and the view has no
                // background. Otherwise the URL is loaded, with a random local background as the
                // error image.
                if (item.coverUrl.isEmpty() && this.background == null){
                    load(item.coverResource)
                }else {
                    Flog.e("===========")
                    load(item.coverUrl, error = TopicRoomBackgroundManager.instance.localTopicRoomBackground.random().coverResource)
                }
            }
            with(holder.getView<ImageView>(R.id.imgCoverSelect)) {
                if (item.coverSelect) {
                    this.setImageDrawable(drawable(context, R.drawable.icon_topic_cover_select))
                } else {
                    this.setImageDrawable(drawable(context, R.drawable.icon_topic_cover_unselect))
                }
            }

            holder.getView<ImageView>(R.id.imgTopicCover).click {
                // A null selection is replaced by the first cover so that the id comparison below
                // has something to compare against.
                if (selectTopicCoverEntity == null) {
                    selectTopicCoverEntity = localTopicBackgroundData.first()
                }
                // Tapping the cover that is already selected does nothing, so this path cannot
                // leave the grid with no selection.
                if (selectTopicCoverEntity?.coverId == item.coverId && item.coverSelect) return@click

                val itemSelectState = item.coverSelect
                var lastPosition = -1
                // Clears every selection flag and remembers the last selected row so that row can
                // be redrawn unselected.
                data.forEachIndexed { index, topicCoverEntity ->
                    if (topicCoverEntity.coverSelect) {
                        topicCoverEntity.coverSelect = false
                        lastPosition = index
                    }
                }
                // Inverts the tapped item's previous state. Example: with index 1 selected,
                // tapping index 2 clears index 1, sets lastPosition to 1 and makes index 2 the
                // selection.
                item.coverSelect = !itemSelectState
                selectTopicCoverEntity = if (item.coverSelect) {
                    item
                } else {
                    null
                }
                if (lastPosition >= 0) {
                    notifyItemChanged(lastPosition)
                }
                updateSubmitCreateTopic()
                // Rebinds every row so each selection icon matches its flag, after the submit
                // state has been recomputed for the new cover.
                notifyDataSetChanged()
            }
        }

    }
}
