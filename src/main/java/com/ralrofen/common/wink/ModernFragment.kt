/*
 * Builds the "modern" greeting-card editor: a live preview of receiver, sender and message, plus a
 * three-column grid of photo slots whose choice sets the card photo. The slot list holds up to two
 * of the user's photos with non-zero status and one trailing slot that is either a placeholder or
 * an extra photo picked on the gallery screen. Selection lives in the entities' isSelect flags and
 * isButtonSelected, and is mirrored into the activity-scoped GreetingCardViewModel, whose callback
 * receives the message text and chosen attach id. EventBus events from the gallery screen and from
 * this fragment's own taps update the trailing slot, preview image and selection; registration
 * happens in initView and ends in onDestroy.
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

class ModernFragment : BaseFragment() {

    override fun getLayoutResId(): Int = R.layout.fragment_modern

    private lateinit var photoAdapter: GreetingCardAdapter
    private val cardReceiver: TextView by bind(R.id.tv_card_receiver)
    private val cardContent: TextView by bind(R.id.tv_card_content)
    private val cardSender: TextView by bind(R.id.tv_card_sender)
    private val cardBestRegards: TextView by bind(R.id.tv_card_best_regards)
    private val cardEditContent: EditText by bind(R.id.et_modern_card_content)
    private val cardPhoto: ImageView by bind(R.id.iv_modern_card_photo)
    private val llMain: LinearLayout by bind(R.id.ll_main)
    /**
     * The last index is always the extra-photo slot, so index 2 exists only when the user has two
     * qualifying photos.
     */
    private var allCardPhotoList = mutableListOf<PhotoEntity>()
    private val rvPhotos: RecyclerView by bind(R.id.rv_photos)
    private var receiver: ListUserEntity? = null
    private var extraPhotoData: PhotoEntity? = null
    private val viewModel: GreetingCardViewModel by activityViewModels()
    /**
     * -1 means no slot is selected; otherwise an index into allCardPhotoList.
     */
    private var isButtonSelected = -1 //卡片照片框选择位置
    /**
     * Position inside the gallery screen, sent as "choice_position" when replacing the extra
     * photo; -1 means none.
     */
    internal var morePhotoChoicePosition: Int = -1 //相册中的照片选择

    override fun initView(root: View) {
        // 注册事件
        EventBusHelper.register(this)
        receiver = arguments?.getSerializable("PARAM_LIST_USER_ENTITY") as ListUserEntity?
        extraPhotoData = viewModel.cardPhotoChoice.value
        initPhoto()
        initCardContent()
        initCardPhoto()
        initCardSenderAndReceiver()
        llMain.click {
            hiddenInputMethod(requireContext(), cardEditContent)
            cardEditContent.clearFocus()
        }
        //设置正确的默认选择状态
        if (viewModel.dialogCardChoicePosition.value != null && viewModel.dialogCardChoicePosition.value != -1) {
            isButtonSelected = viewModel.dialogCardChoicePosition.value!!
            allCardPhotoList[isButtonSelected].apply {
                isSelect = true
            }

            cardPhoto.load(allCardPhotoList[isButtonSelected].url, "option_circle", placeholder = R.drawable.card_modern_photo)
            viewModel.callback?.romanticCardAttachID(allCardPhotoList[isButtonSelected].attachId)

        }
        // The gallery position is kept only when the restored selection is slot 2, the extra-photo
        // slot of a three-entry list.
        if (viewModel.choicePosition.value != null) {
            morePhotoChoicePosition = if (isButtonSelected == 2) {
                viewModel.choicePosition.value!!
            } else -1
        }
        initText()
    }

    private fun initText() {
        keepOriginTextSize(cardReceiver, 16f)
        keepOriginTextSize(cardContent, 16f)
        keepOriginTextSize(cardSender, 16f)
        keepOriginTextSize(cardBestRegards, 16f)
    }

    private fun initCardPhoto() {
        cardPhoto.load(R.drawable.card_modern_photo, "option_circle", placeholder = R.drawable.card_modern_photo)
    }

    private fun initCardContent() {
        // 卡片内容，初始时为默认内容
        viewModel.callback?.onRomanticCardContentChanged(string(R.string.greeting_card_content))

        // Emoji are filtered and input is capped at 80 characters.
        cardEditContent.filters = arrayOf(
            EmojiInputFilter(),
            InputFilter.LengthFilter(80)
        )
        cardEditContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // 编辑框数据变更
                cardContent.text = replaceBlankLeaveOne(cardEditContent.text.toString(), " ")
                viewModel.callback?.onRomanticCardContentChanged(cardEditContent.text.trim().toString())

                if (cardEditContent.text.trim().isEmpty()) {
                    viewModel.callback?.onRomanticCardContentChanged(string(R.string.greeting_card_content))
                    cardContent.text = string(R.string.greeting_card_content)
                }
            }
        })
        cardEditContent.onFocusChangeListener =
            View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
                if (hasFocus) {
                    // Focusing an empty editor fills in the default text, which also fires
                    // afterTextChanged above.
                    if (cardEditContent.text.toString() == "") {
                        cardEditContent.setText(R.string.greeting_card_content)
                    }

                }

            }
        cardEditContent.setOnTouchListener { v: View, event: MotionEvent ->
            onTouch(v, event)
        }
    }

    /**
     * While the editor holds more lines than it shows, the parent is told not to intercept touches
     * so the text can scroll inside the field; ACTION_UP hands control back. Returning false lets
     * the EditText still handle the event itself.
     */
    private fun onTouch(v: View, event: MotionEvent): Boolean {
        if (v.id == cardEditContent.id) {
            if (canScroll(cardEditContent)) {
                v.parent.requestDisallowInterceptTouchEvent(true);
                if (event.action == MotionEvent.ACTION_UP) {
                    v.parent.requestDisallowInterceptTouchEvent(false);
                }
            }
        }
        return false
    }

    private fun canScroll(editText: EditText): Boolean {
        // Example: 6 lines with maxLines 4 returns true; 4 lines with maxLines 4 returns false.
        if (editText.lineCount > editText.maxLines) {
            return true
        }
        return false
    }

    private fun initCardSenderAndReceiver() {
        // 卡片发送人和接收人
        val user = UserManager.getInstance().user
        cardSender.text = user?.username
        // A null receiver is rendered by the string template as "To null,".
        cardReceiver.text = "To ${receiver?.username},"
    }

    private fun initPhoto() {
        // Requires a logged-in user; the !! throws otherwise.
        val user = UserManager.getInstance().user!!
        // Example: photos with statuses [1, 0, 2, 1] filter to three entries, of which the first
        // two are kept.
        val list = user.photos.filter { it.status != 0 }.take(2)

        allCardPhotoList.clear()
        allCardPhotoList.addAll(list)
        // The trailing slot is a fresh placeholder when there is no extra photo or it is itself
        // the placeholder; otherwise the stored extra photo is reused.
        if (extraPhotoData == null) {
            allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
        } else if (extraPhotoData!!.url == "photo_placeHolder") {
                allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
        } else {
            allCardPhotoList.add(extraPhotoData!!)
        }
        val allCardPhotoAdapter = GreetingCardAdapter(allCardPhotoList)
        // Adding opens the gallery with no position, while replacing passes the current gallery
        // position.
        allCardPhotoAdapter.setAddItemClick {
            go("/common/gallerySmCard")
        }
        allCardPhotoAdapter.setReplaceBtnClick {
            //替换图片
            go("/common/gallerySmCard") {
                withInt("choice_position", morePhotoChoicePosition)
            }
        }

        allCardPhotoAdapter.setChoiceIdClick { attachId ->
            viewModel.callback?.romanticCardAttachID(if (attachId == "") "" else attachId)
        }
        // An empty url falls back to the default drawable; the posted event also reaches this
        // fragment's own SelectPhotoUrlEvent handler, which loads the same image.
        allCardPhotoAdapter.setChoiceUrlClick { imgUrl ->
            cardPhoto.load(if (imgUrl == "") R.drawable.card_modern_photo else imgUrl, "option_circle", placeholder = R.drawable.card_modern_photo)
            EventBusHelper.post(SelectPhotoUrlEvent(imgUrl))
        }
        //添加点击事件
        allCardPhotoAdapter.setOnItemPositionClick { position ->
            if (isButtonSelected != -1) {
                allCardPhotoList[isButtonSelected].isSelect = false
                allCardPhotoAdapter.notifyItemChanged(isButtonSelected)

            }
            if (isButtonSelected != position) {
                allCardPhotoList[position].isSelect = true
                isButtonSelected = position
                allCardPhotoAdapter.notifyItemChanged(position)
                viewModel.dialogCardChoicePosition.value = isButtonSelected
            } else {
                cardPhoto.load(R.drawable.card_modern_photo, "option_circle", placeholder = R.drawable.card_modern_photo)
                viewModel.callback?.romanticCardAttachID("")
                isButtonSelected = -1
                viewModel.dialogCardChoicePosition.value = isButtonSelected

            }

            // Leaves at most one flag set, the first selected index: flags [true, false, true]
            // become [true, false, false].
            allCardPhotoList.forEachIndexed { index, photoEntity ->
                photoEntity.isSelect = index == allCardPhotoList.indexOfFirst { it.isSelect }
            }
            allCardPhotoAdapter.notifyDataSetChanged()
            // With two entries the current selection position is reported.
            if (allCardPhotoList.size == 2) {
                if (allCardPhotoList[0].isSelect) {
                    EventBusHelper.post(SelectPhotoPositionEvent(PhotoEntity(), isButtonSelected))
                } else {
                    EventBusHelper.post(SelectPhotoPositionEvent(PhotoEntity(), isButtonSelected))
                }
            }
            // With three entries, selecting the extra slot reports it with the gallery position
            // taken from the view model; any other choice resets that position to -1 and reports
            // it.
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
        photoAdapter = allCardPhotoAdapter
        rvPhotos.layoutManager = GridLayoutManager(requireContext(), 3)
        rvPhotos.adapter = photoAdapter
        rvPhotos.addGridItemDecoration(12.dp2Px(), 12.dp2Px())
        // Clears any selection flags the entities already carried; initView sets the restored
        // selection afterwards.
        allCardPhotoList.forEach { it.isSelect = false }
    }


    override fun onResume() {
        super.onResume()
        // 卡片内容，onResume() 重新显示卡片内容
        ((parentFragment) as? GreetingCardFragment)?.cardMessage?.also {
            if (it == "Lucky to have met you on this journey. May your day be filled with joy.") {
                cardEditContent.setText("")
                cardContent.text = string(R.string.greeting_card_content)
            } else {
                cardEditContent.setText(it)
                cardContent.text = replaceBlankLeaveOne(it,  " ")
            }

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectPhotoPositionEvent) {
        // Only a three-entry list has an extra slot to take the event's flag; isButtonSelected is
        // then set from the event's index.
        if (allCardPhotoList.size == 3) {
            allCardPhotoList[allCardPhotoList.size - 1].isSelect = event.photoEntity.isSelect
        }
        isButtonSelected = event.isSelect
        photoAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectPhotoUrlEvent) {
        cardPhoto.load(if (event.photoUrl == "") R.drawable.card_modern_photo else event.photoUrl, "option_circle", placeholder = R.drawable.card_modern_photo)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectMorePhotoAttachIdEvent) {
        // The attach id is passed straight to the callback.
        viewModel.callback?.romanticCardAttachID(if (event.photoAttachId == "") "" else event.photoAttachId)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectMorePhotoUrlEvent) {
        cardPhoto.load(if (event.photoUrl == "") R.drawable.card_modern_photo else event.photoUrl, "option_circle", placeholder = R.drawable.card_modern_photo)

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MoreCardPhotoEvent) {
        // A placeholder only resets the trailing slot; a real photo replaces it and writes indices
        // 0 to 2, so this branch needs the three-entry list, and it makes slot 2 the selection.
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
        // The gallery position is stored in both branches.
        morePhotoChoicePosition = event.photoPosition
        photoAdapter.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeletePhotoSuccessEvent(event: DeletePhotoEvent) {
        // more holds the qualifying photos beyond the first two; with none left, the trailing slot
        // reverts to the placeholder.
        val user = UserManager.getInstance().user!!
        val list = user.photos.filter { it.status != 0 }
        val more = if (list.size > 2) list.subList(2, list.size) else mutableListOf()
        if (more.isEmpty()) {
            allCardPhotoList[allCardPhotoList.size - 1] = PhotoEntity(url = "photo_placeHolder")
            photoAdapter.notifyItemChanged(allCardPhotoList.size - 1)
        }
        // When one of the first two photos is gone, the leading slots no longer match the user's photos.
        val leadingChanged = list.take(2).map { it.attachId } != allCardPhotoList.dropLast(1).map { it.attachId }
        // A full reset happens when the stored gallery position equals the count of extra photos,
        // for example position 2 with two extras left, or when the leading photos changed. It
        // rebuilds the list as initPhoto does, clears all selection state and sends an empty
        // attach id.
        if (more.size == morePhotoChoicePosition || leadingChanged) {
            allCardPhotoList.clear()
            val list = UserManager.getInstance().user!!.photos.filter { it.status != 0 }.take(2)
            allCardPhotoList.addAll(list)
            allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
            allCardPhotoList.forEach { it.isSelect = false }
            isButtonSelected = -1
            viewModel.dialogCardChoicePosition.value = isButtonSelected
            morePhotoChoicePosition = -1
            cardPhoto.load(R.drawable.card_modern_photo, "option_circle", placeholder = R.drawable.card_modern_photo)
            viewModel.callback?.romanticCardAttachID("")
            photoAdapter.notifyDataSetChanged()
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MorePhotoPositionEvent) {
        // This event is also posted by this fragment's own slot taps, so it stores its own
        // reported position.
        morePhotoChoicePosition = event.isSelect
    }

    override fun onDestroy() {
        // Unregistering pairs with the register call in initView.
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

}
