/*
 * Renders a vintage-style greeting card preview with an editable message mirrored into a card text
 * view, sender and receiver names, and a photo picked from a photo grid. The grid is filled from
 * up to two of the user's photos whose status is not 0, plus a last slot that holds either a
 * placeholder or a photo chosen through the gallery route. The selected slot is tracked in
 * isButtonSelected and in each PhotoEntity.isSelect. It is copied into the activity-scoped
 * GreetingCardViewModel so it can be restored, and reported through the viewModel callback as an
 * attach id. EventBus subscribers run on the main thread and keep the last slot, the selection and
 * the card photo in step with other screens. Registration happens in initView and is undone in
 * onDestroy.
 */
package com.ralrofen.common.wink

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.R
import com.ralrofen.common.activity.photo.adapter.GreetingCardAdapter
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.event.DeletePhotoEvent
import com.ralrofen.common.event.MoreCardPhotoEvent
import com.ralrofen.common.event.MorePhotoPositionEvent
import com.ralrofen.common.event.SelectMorePhotoAttachIdEvent
import com.ralrofen.common.event.SelectMorePhotoUrlEvent
import com.ralrofen.common.event.SelectPhotoPositionEvent
import com.ralrofen.common.event.SelectPhotoUrlEvent
import com.ralrofen.common.extend.EmojiInputFilter
import com.ralrofen.common.extend.keepOriginTextSize
import com.ralrofen.common.extend.load
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.router.go
import com.ralrofen.common.viewmodel.GreetingCardViewModel
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.hiddenInputMethod
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VintageFragment : BaseFragment() {

    override fun getLayoutResId() = R.layout.fragment_vintage

    /**
     * Read from the fragment arguments in initView, so it stays null when the argument is absent
     * or not a ListUserEntity.
     */
    private var receiver: ListUserEntity? = null
    private val cardReceiver by bind<TextView>(R.id.tv_card_receiver)
    private val cardContent by bind<TextView>(R.id.tv_card_content)
    private val cardSender by bind<TextView>(R.id.tv_card_sender)
    private val cardBestRegards by bind<TextView>(R.id.tv_card_best_regards)
    private val cardEditContent by bind<EditText>(R.id.et_vintage_card_content)
    private val cardPhoto by bind<ImageView>(R.id.iv_vintage_card_photo)
    private val llMain by bind<LinearLayout>(R.id.ll_main)

    private val rvPhotos by bind<RecyclerView>(R.id.rv_photos)
    private lateinit var photoAdapter: GreetingCardAdapter

    /**
     * Backing list shared with GreetingCardAdapter. Leading entries are user photos and the last
     * entry is the extra slot, either a placeholder or a gallery photo. Several handlers write to
     * the last index or to index 2 directly.
     */
    private val allCardPhotoList = mutableListOf<PhotoEntity>()
    private val viewModel by activityViewModels<GreetingCardViewModel>()
    /**
     * Index of the selected grid item, or -1 when nothing is selected.
     */
    private var isButtonSelected = -1
    /**
     * Last slot content remembered by the view model; a null value or a placeholder url both yield
     * a placeholder slot.
     */
    private var extraPhotoData: PhotoEntity? = null

    /**
     * extraPhotoData must be read before initPhoto, which uses it to build the last slot.
     * initPhoto must also run before the restore below, which indexes into allCardPhotoList.
     */
    override fun initView(root: View) {
        EventBusHelper.register(this)
        receiver = arguments?.getSerializable("PARAM_LIST_USER_ENTITY") as? ListUserEntity
        extraPhotoData = viewModel.cardPhotoChoice.value
        initPhoto()
        initCardContent()
        initCardPhoto()
        initCardSenderAndReceiver()

        llMain.click {
            hiddenInputMethod(requireContext(), cardEditContent)
            cardEditContent.clearFocus()
        }

        // Restores a selection kept in the view model: it marks the item, shows its photo on the
        // card and reports its attach id.
        if (viewModel.dialogCardChoicePosition.value != null && viewModel.dialogCardChoicePosition.value != -1) {
            isButtonSelected = viewModel.dialogCardChoicePosition.value!!
            allCardPhotoList[isButtonSelected].isSelect = true
            cardPhoto.load(
                allCardPhotoList[isButtonSelected].url,
                "option_circle",
                defaultRes = R.drawable.card_vintage_photo
            )
            viewModel.callback?.romanticCardAttachID(allCardPhotoList[isButtonSelected].attachId)
        }

        // The gallery position is only kept when the restored selection is the extra slot at index
        // 2. For example, a restored position of 0 sets morePhotoChoicePosition to -1.
        if (viewModel.choicePosition.value != null) {
            morePhotoChoicePosition = if (isButtonSelected == 2) viewModel.choicePosition.value!! else -1
        }

        initText()
    }

    private fun initText() {
        cardReceiver.keepOriginTextSize(16f)
        cardContent.keepOriginTextSize(16f)
        cardSender.keepOriginTextSize(16f)
        cardBestRegards.keepOriginTextSize(16f)
    }

    private fun initCardPhoto() {
        cardPhoto.load(
            R.drawable.card_vintage_photo,
            "option_circle",
            defaultRes = R.drawable.card_vintage_photo
            )
    }

    private fun initCardContent() {
        // Reports the default card text before any typing, so the callback always has some
        // content.
        viewModel.callback?.onRomanticCardContentChanged(string(R.string.greeting_card_content))
        // The emoji filter runs first, then input is capped at 80 characters.
        cardEditContent.filters = arrayOf(
            EmojiInputFilter(),
            InputFilter.LengthFilter(80)
        )
        cardEditContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

            // The preview gets the text with blank runs reduced through replaceBlankLeaveOne,
            // while the callback gets the trimmed text. Whitespace-only input such as "   " trims
            // to empty, so both fall back to the default content string.
            override fun afterTextChanged(p0: Editable?) {
                cardContent.text = cardEditContent.text.toString().replaceBlankLeaveOne(" ")
                viewModel.callback?.onRomanticCardContentChanged(cardEditContent.text.toString().trim())
                if (cardEditContent.text.toString().trim().isEmpty()) {
                    viewModel.callback?.onRomanticCardContentChanged(string(R.string.greeting_card_content))
                    cardContent.text = string(R.string.greeting_card_content)
                }
            }
        })
        // On gaining focus with an empty field, the default content is written in so the user
        // edits it rather than starting blank.
        cardEditContent.setOnFocusChangeListener { _, b ->
            if (b && cardEditContent.text.toString() == "") {
                cardEditContent.setText(R.string.greeting_card_content)
            }
        }
        cardEditContent.setOnTouchListener(View.OnTouchListener { v, event ->
            onTouch(v, event)
        })
    }

    /**
     * Parent interception is blocked only while the field has more lines than it shows, and is
     * allowed again on ACTION_UP. Returning false lets the EditText still handle the event itself.
     */
    private fun onTouch(v: View, event: MotionEvent): Boolean {
        if ((v.id == cardEditContent.id) && canScroll(cardEditContent)) {
            // 禁止父 View 截获 Touch 事件
            v.parent.requestDisallowInterceptTouchEvent(true)

            when (event.action) {
                MotionEvent.ACTION_UP ->
                    // 允许父 View 截获 Touch 事件
                    v.parent.requestDisallowInterceptTouchEvent(false)
            }
        }
        return false
    }

    /**
     * True only when the laid-out line count exceeds maxLines.
     */
    private fun canScroll(editText: EditText): Boolean {
        return editText.lineCount > editText.maxLines
    }

    private fun initCardSenderAndReceiver() {
        val user = UserManager.getInstance().getUser()
        cardSender.text = user?.username
        cardReceiver.text = "To ${receiver?.username},"
    }

    /**
     * Takes at most two photos whose status is not 0. The extra slot is appended afterwards, so
     * the list ends up with one to three items.
     */
    private fun initPhoto() {
        UserManager.getInstance().getUser()!!.let { user ->
            allCardPhotoList.clear()
            allCardPhotoList.addAll(user.photos.filter { it.status != 0 }.take(2))
        }

        // 判断是否从弹窗获取到图片
        if (extraPhotoData == null) {
            allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
        } else {
            if (extraPhotoData?.url == "photo_placeHolder") {
                allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
            } else {
                extraPhotoData?.let { allCardPhotoList.add(it) }
            }
        }

        // The adapter reports item taps, url and attach id choices back here. Additions and
        // replacements both open the gallery route.
        val adapter = GreetingCardAdapter(allCardPhotoList).apply {
            setAddItemClick {
                go("/common/gallerySmCard")
            }
            setReplaceBtnClick {
                // Passes the current gallery position under "choice_position"; it is -1 when the
                // extra slot holds no gallery photo.
                go("/common/gallerySmCard") {
                    withInt("choice_position", morePhotoChoicePosition)
                }
            }
            setChoiceIdClick {
                viewModel.callback?.romanticCardAttachID(if (it == "") "" else it)
            }
            setChoiceUrlClick {
                cardPhoto.load(
                    if (it == "") R.drawable.card_vintage_photo else it,
                    "option_circle",
                    defaultRes = R.drawable.card_vintage_photo
                )
                EventBusHelper.post(SelectPhotoUrlEvent(it))
            }
            // Tapping the already-selected item toggles it off. For example, with isButtonSelected
            // 1, tapping 1 clears item 1, resets the card photo, reports an empty attach id and
            // stores -1. Tapping 0 instead would select 0 and store 0.
            setOnItemPositionClick { position ->
                if (isButtonSelected != -1) {
                    allCardPhotoList[isButtonSelected].isSelect = false
                    notifyItemChanged(isButtonSelected)
                }

                if (isButtonSelected != position) {
                    allCardPhotoList[position].isSelect = true
                    isButtonSelected = position
                    notifyItemChanged(position)
                    viewModel.dialogCardChoicePosition.value = isButtonSelected
                } else {
                    cardPhoto.load(
                        R.drawable.card_vintage_photo,
                        "option_circle",
                        defaultRes = R.drawable.card_vintage_photo
                    )
                    viewModel.callback?.romanticCardAttachID("")
                    isButtonSelected = -1
                    viewModel.dialogCardChoicePosition.value = isButtonSelected
                }

                // Keeps only the first item still marked selected, so at most one item ends up
                // selected.
                for (i in allCardPhotoList.indices) {
                    allCardPhotoList[i].isSelect = i == allCardPhotoList.indexOfFirst { it.isSelect }
                }
                notifyDataSetChanged()

                // With two items, the current selection position is posted.
                if (allCardPhotoList.size == 2) {
                    if (allCardPhotoList[0].isSelect) {
                        EventBusHelper.post(SelectPhotoPositionEvent(PhotoEntity(), isButtonSelected))
                    } else {
                        EventBusHelper.post(SelectPhotoPositionEvent(PhotoEntity(), isButtonSelected))
                    }
                }
                // With three items, selecting the extra slot posts it together with the gallery
                // position taken from the view model. Any other choice posts an empty entity and
                // resets the gallery position to -1.
                if (allCardPhotoList.size == 3) {
                    if (allCardPhotoList[2].isSelect) {
                        EventBusHelper.post(SelectPhotoPositionEvent(allCardPhotoList[2], isButtonSelected))
                        if (viewModel.choicePosition.value != null) {
                            morePhotoChoicePosition = viewModel.choicePosition.value!!
                        }
                        EventBusHelper.post(MorePhotoPositionEvent(morePhotoChoicePosition))
                    } else {
                        EventBusHelper.post(SelectPhotoPositionEvent(PhotoEntity(), isButtonSelected))
                        morePhotoChoicePosition = -1
                        EventBusHelper.post(MorePhotoPositionEvent(morePhotoChoicePosition))
                    }
                }
            }
        }
        photoAdapter = adapter
        rvPhotos.layoutManager =
            GridLayoutManager(requireContext(), 3)
        rvPhotos.adapter = photoAdapter
        rvPhotos.addGridItemDecoration(12.dp2Px(), 12.dp2Px())

        // Selection flags are cleared after the adapter is attached. initView then re-applies any
        // selection restored from the view model.
        for (i in allCardPhotoList.indices) {
            allCardPhotoList[i].isSelect = false
        }
    }

    /**
     * Reloads the message from the parent GreetingCardFragment on each resume. If the message
     * equals that fixed default sentence, the field is emptied and the preview shows the resource
     * default; otherwise both the field and the preview show the message.
     */
    override fun onResume() {
        super.onResume()

        if (parentFragment is GreetingCardFragment) {
            (parentFragment as GreetingCardFragment).let {
                if (it.cardMessage == "Lucky to have met you on this journey. May your day be filled with joy.") {
                    cardEditContent.setText("")
                    cardContent.text = string(R.string.greeting_card_content)
                } else {
                    cardEditContent.setText(it.cardMessage)
                    cardContent.text = it.cardMessage.replaceBlankLeaveOne(" ")
                }
            }
        }
    }

    /**
     * Copies the posted entity's selection flag into the last slot only when the grid has three
     * items, then adopts the posted index.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectPhotoPositionEvent) {
        if (allCardPhotoList.size == 3) allCardPhotoList[allCardPhotoList.size - 1].isSelect = event.photoEntity.isSelect
        isButtonSelected = event.isSelect
        photoAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectPhotoUrlEvent) {
        cardPhoto.load(
            if (event.photoUrl == "") R.drawable.card_vintage_photo else event.photoUrl,
            "option_circle",
            defaultRes = R.drawable.card_vintage_photo
        )
    }

    /**
     * Forwards the chosen gallery photo's attach id to the callback, passing an empty id through
     * unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectMorePhotoAttachIdEvent) {
        viewModel.callback?.romanticCardAttachID(if (event.photoAttachId == "") "" else event.photoAttachId)
    }

    /**
     * An empty url falls back to the bundled vintage card photo.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectMorePhotoUrlEvent) {
        cardPhoto.load(
            if (event.photoUrl == "") R.drawable.card_vintage_photo else event.photoUrl,
            "option_circle",
            defaultRes = R.drawable.card_vintage_photo
        )
    }

    /**
     * Position of the extra slot's photo within the gallery list, or -1 when none. It is sent to
     * the gallery route and restored from viewModel.choicePosition.
     */
    var morePhotoChoicePosition = -1

    /**
     * Replaces the last slot with the picked photo. A real photo becomes the selection at index 2
     * and clears indexes 0 and 1, which assumes three items. A placeholder resets only the slot.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MoreCardPhotoEvent) {
        if (event.photoEntity.url == "photo_placeHolder") {
            allCardPhotoList[allCardPhotoList.size - 1] = PhotoEntity(url = "photo_placeHolder")
        } else {
            allCardPhotoList[allCardPhotoList.size - 1] = event.photoEntity
            allCardPhotoList[0].isSelect = false
            allCardPhotoList[1].isSelect = false
            allCardPhotoList[2].isSelect = event.photoEntity.isSelect
            isButtonSelected = 2
            viewModel.dialogCardChoicePosition.value = isButtonSelected
        }
        morePhotoChoicePosition = event.photoPosition
        photoAdapter.notifyDataSetChanged()
    }

    /**
     * photoList holds the valid photos beyond the first two. For example, four valid photos leave
     * two here. When none remain, the extra slot goes back to a placeholder.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeletePhotoSuccessEvent(event: DeletePhotoEvent) {
        var photoList = UserManager.getInstance().getUser()!!.photos.filter { it.status != 0 }
        photoList = if (photoList.size > 2) {
            photoList.subList(2, photoList.size)
        } else {
            mutableListOf()
        }
        if (photoList.isEmpty()) {
            allCardPhotoList[allCardPhotoList.size - 1] = PhotoEntity(url = "photo_placeHolder")
            photoAdapter.notifyItemChanged(allCardPhotoList.size - 1)
        }
        // When one of the first two photos is gone, the leading slots no longer match the user's photos.
        val leadingChanged = UserManager.getInstance().getUser()!!.photos.filter { it.status != 0 }.take(2)
            .map { it.attachId } != allCardPhotoList.dropLast(1).map { it.attachId }
        // A full reset happens when the number of photos beyond the first two equals the gallery
        // position, or when the leading slots changed. The reset rebuilds the list with a
        // placeholder, clears every selection and the gallery position, restores the default card
        // photo and reports an empty attach id.
        if (photoList.size == morePhotoChoicePosition || leadingChanged) {
            allCardPhotoList.clear()
            UserManager.getInstance().getUser()!!.photos.filter { it.status != 0 }.take(2).let {
                allCardPhotoList.addAll(it)
            }
            allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
            allCardPhotoList.forEach { it.isSelect = false }
            isButtonSelected = -1
            viewModel.dialogCardChoicePosition.value = isButtonSelected
            morePhotoChoicePosition = -1
            cardPhoto.load(
                R.drawable.card_vintage_photo,
                "option_circle",
                defaultRes = R.drawable.card_vintage_photo
            )
            viewModel.callback?.romanticCardAttachID("")
            photoAdapter.notifyDataSetChanged()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MorePhotoPositionEvent) {
        // Stores the gallery position posted by this fragment or by other screens.
        morePhotoChoicePosition = event.isSelect
    }

    /**
     * Pairs with the register call in initView, so no subscriber outlives the fragment.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }
}
