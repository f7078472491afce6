/*
 * Builds a romantic greeting-card editor with a live preview (receiver, body text, sender, photo)
 * and a three-column photo picker. The picker is filled from the current user's visible photos
 * plus one extra slot. Edits and picks go out through viewModel.callback as content text and
 * attach IDs, and the activity-scoped GreetingCardViewModel keeps the chosen slot and gallery
 * position. EventBus subscribers, registered in initView and unregistered in onDestroy, keep the
 * picker, preview photo and morePhotoChoicePosition in step with the gallery screen and photo
 * deletions. isButtonSelected (-1 for none) indexes allCardPhotoList and is shared by the item
 * click handler and every subscriber.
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

class RomanticFragment : BaseFragment() {

    private val cardReceiver: TextView by bind(R.id.tv_card_receiver)
    private val cardContent: TextView by bind(R.id.tv_card_content)
    private val cardSender: TextView by bind(R.id.tv_card_sender)
    private val cardBestRegards: TextView by bind(R.id.tv_card_best_regards)
    private val cardEditContent: EditText by bind(R.id.et_romantic_card_content)
    private val cardPhoto: ImageView by bind(R.id.iv_romantic_card_photo)
    private val llMain: LinearLayout by bind(R.id.ll_main)
    private val rvPhotos: RecyclerView by bind(R.id.rv_photos)
    private var receiver: ListUserEntity? = null
    /**
     * Holds up to two user photos followed by one extra slot, which is either a chosen photo or an
     * entry whose url is "photo_placeHolder". Several subscribers write to the last index,
     * treating it as that slot.
     */
    private val allCardPhotoList : MutableList<PhotoEntity> = mutableListOf()
    private lateinit var photoAdapter: GreetingCardAdapter
    /**
     * The extra-slot photo saved in the view model; initPhoto reads it to decide what fills the
     * last entry.
     */
    private var extraPhotoData: PhotoEntity? = null

    private val viewModel: GreetingCardViewModel by activityViewModels()

    override fun getLayoutResId() = R.layout.fragment_romantic

    /**
     * Order matters here: extraPhotoData must be read before initPhoto builds the list, and
     * initPhoto must run before the saved choice is restored, because the restore indexes
     * allCardPhotoList.
     */
    override fun initView(root: View) {
        EventBusHelper.register(this)
        receiver = arguments?.getSerializable("PARAM_LIST_USER_ENTITY") as ListUserEntity?
        extraPhotoData = viewModel.cardPhotoChoice.value
        initPhoto()
        initCardContent()
        initCardPhoto()
        initCardSenderAndReceiver()
        llMain.click {
            hiddenInputMethod(requireContext(),cardEditContent)
            cardEditContent.clearFocus()
        }
        // Restores a selection kept across recreation. For example, a saved choice of 1 marks the
        // second entry selected, loads its url into the preview and reports its attachId.
        viewModel.dialogCardChoicePosition.value?.let { choice ->
            if (choice != -1) {
                isButtonSelected = choice
                allCardPhotoList[isButtonSelected].isSelect = true
                cardPhoto.load(
                    allCardPhotoList[isButtonSelected].url,
                    "option_circle",
                    holderRes = R.drawable.card_romantic_photo
                )
                viewModel.callback?.romanticCardAttachID(allCardPhotoList[isButtonSelected].attachId)
            }
        }
        // The saved gallery position only applies while the extra slot (index 2) is selected; any
        // other selection resets it to -1.
        viewModel.choicePosition.value?.let {  position ->
            morePhotoChoicePosition = if (isButtonSelected == 2) position else -1
        }
        initText()
    }

    private fun initText(){
        keepOriginTextSize(cardReceiver,16f)
        keepOriginTextSize(cardContent,16f)
        keepOriginTextSize(cardSender,16f)
        keepOriginTextSize(cardBestRegards,16f)
    }

    private fun initCardPhoto(){
        cardPhoto.load(
            R.drawable.card_romantic_photo,
            "option_circle",
            holderRes = R.drawable.card_romantic_photo
        )
    }

    private fun initCardContent(){
        // Reports the default greeting up front, so the caller has card content even if the field
        // is never edited.
        viewModel.callback?.onRomanticCardContentChanged(string(R.string.greeting_card_content))
        // Emoji input is filtered out and the body is capped at 80 characters.
        cardEditContent.filters = arrayOf(EmojiInputFilter(), InputFilter.LengthFilter(80))
        cardEditContent.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // The preview shows the text with runs of blanks collapsed by replaceBlankLeaveOne,
            // while the callback gets the trimmed raw text. Whitespace-only input such as "   "
            // trims to empty, so the default string is both reported and shown.
            override fun afterTextChanged(s: Editable?) {
                var text = cardEditContent.text.toString()
                text = text.replaceBlankLeaveOne(" ")
                cardContent.text = text
                viewModel.callback?.onRomanticCardContentChanged(cardEditContent.text.trim().toString())
                if (cardEditContent.text.trim().isEmpty()){
                    viewModel.callback?.onRomanticCardContentChanged(string(R.string.greeting_card_content))
                    cardContent.text = string(R.string.greeting_card_content)
                }
            }
        })
        // Focusing an empty field fills it with the default greeting resource, which in turn fires
        // the watcher above.
        cardEditContent.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && cardEditContent.text.toString() == "")
                cardEditContent.setText(R.string.greeting_card_content)
        }
        // While the text has more lines than maxLines, the parent is told not to intercept touches
        // so the field can scroll itself, and that request is released on ACTION_UP. Returning
        // false leaves normal touch handling in place.
        cardEditContent.setOnTouchListener { v, event ->
            if (v.id == cardEditContent.id) {
                if (canScroll(cardEditContent)) {
                    v.parent.requestDisallowInterceptTouchEvent(true)
                    if (event.action == MotionEvent.ACTION_UP) {
                        v.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            false
        }
    }

    /**
     * True when the wrapped line count exceeds maxLines, meaning the content cannot all be shown
     * at once.
     */
    private fun canScroll(editText: EditText): Boolean {
        return editText.lineCount > editText.maxLines
    }

    private fun initCardSenderAndReceiver(){
        val user = UserManager.getInstance().user
        cardSender.text = user?.username
        // Builds the salutation in the form "To <name>," from the receiver passed in the
        // arguments.
        cardReceiver.text = "To ${receiver?.username},"
    }

    private fun initPhoto(){
        // Only photos whose status is not 0 are used, and only the first two take fixed slots.
        // With five visible photos the list becomes two photos plus the extra slot; with one
        // visible photo it has just two entries.
        val user = UserManager.getInstance().user!!
        val photoList: List<PhotoEntity> = user.photos.filter{ it.status != 0 }
        allCardPhotoList.clear()
        allCardPhotoList.addAll(photoList.take(2))
        // A missing extra photo and a placeholder extra photo both produce a fresh placeholder
        // entry.
        if (extraPhotoData == null){
            allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
        }else{
            when (extraPhotoData?.url){
                "photo_placeHolder" -> {
                    allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
                }
                else -> {
                    extraPhotoData?.let { allCardPhotoList.add(it) }
                }
            }
        }
        photoAdapter = GreetingCardAdapter(allCardPhotoList).apply {
            setAddItemClick {  go("/common/gallerySmCard") }
            // Both the add and replace actions open the gallery route; replace also passes the
            // current gallery position as "choice_position".
            setReplaceBtnClick { go("/common/gallerySmCard"){ withInt("choice_position",morePhotoChoicePosition) } }
            setChoiceIdClick { it ->
                viewModel.callback?.romanticCardAttachID(if (it == "") "" else it)
            }
            setChoiceUrlClick {url ->
                cardPhoto.load(
                    if (url == "") R.drawable.card_romantic_photo else url,
                    "option_circle",holderRes = R.drawable.card_romantic_photo)
                EventBusHelper.post(SelectPhotoUrlEvent(url))
            }
            // Works as a toggle. With entry 0 selected, tapping 2 deselects 0, selects 2 and saves
            // 2. Tapping 2 again clears the preview photo and the attach ID and saves -1.
            setOnItemPositionClick { it ->
                if (isButtonSelected != -1) {
                    allCardPhotoList[isButtonSelected].isSelect = false
                    notifyItemChanged(isButtonSelected)
                }
                if (isButtonSelected != it) {
                    allCardPhotoList[it].isSelect = true
                    isButtonSelected = it
                    notifyItemChanged(it)
                    viewModel.dialogCardChoicePosition.value = isButtonSelected
                } else {
                    cardPhoto.load(
                            R.drawable.card_romantic_photo,
                            "option_circle",
                            holderRes = R.drawable.card_romantic_photo
                    )
                    viewModel.callback?.romanticCardAttachID("")
                    isButtonSelected = -1
                    viewModel.dialogCardChoicePosition.value = isButtonSelected
                }
                // Normalises the flags so that only the first selected entry keeps isSelect.
                allCardPhotoList.forEachIndexed { index, photoEntity ->
                    photoEntity.isSelect = index == allCardPhotoList.indexOfFirst { it.isSelect }
                }
                notifyDataSetChanged()
                // A two-entry list happens when the user has one visible photo; an empty entity is
                // posted with the current index.
                if (allCardPhotoList.size == 2){
                    if (allCardPhotoList[0].isSelect){
                        EventBusHelper.post(SelectPhotoPositionEvent(PhotoEntity(),isButtonSelected))
                    }else{
                        EventBusHelper.post(SelectPhotoPositionEvent(PhotoEntity(),isButtonSelected))
                    }
                }
                // With three entries, selecting the extra slot posts that entity along with the
                // saved gallery position. Any other choice resets the gallery position to -1 and
                // broadcasts that.
                if (allCardPhotoList.size == 3){
                    if (allCardPhotoList[2].isSelect){
                        EventBusHelper.post(SelectPhotoPositionEvent(allCardPhotoList[2],isButtonSelected))
                        viewModel.choicePosition.value?.let { morePhotoChoicePosition = it }
                        EventBusHelper.post(MorePhotoPositionEvent(morePhotoChoicePosition))
                    }else{
                        EventBusHelper.post(SelectPhotoPositionEvent(PhotoEntity(),isButtonSelected))
                        morePhotoChoicePosition = -1
                        EventBusHelper.post(MorePhotoPositionEvent(morePhotoChoicePosition))
                    }
                }
            }
        }
        rvPhotos.apply {
            layoutManager = GridLayoutManager(requireContext(),3)
            adapter = photoAdapter
            addGridItemDecoration(12.dp2Px(), 12.dp2Px())
        }
        // Clears every flag after the adapter is attached, so the picker starts with nothing
        // selected until initView restores the saved choice.
        allCardPhotoList.forEach {
            it.isSelect = false
        }
    }

    /**
     * Takes the message from the parent GreetingCardFragment. If it equals the fixed default
     * sentence, the field is emptied and the preview shows the string resource; otherwise both
     * take the message. setText here also fires the watcher, which reports the text to the
     * callback.
     */
    override fun onResume() {
        super.onResume()
        if (parentFragment is GreetingCardFragment){
            val text = (parentFragment as GreetingCardFragment).cardMessage
            if (text == "Lucky to have met you on this journey. May your day be filled with joy.") {
                cardEditContent.setText("")
                cardContent.text = string(R.string.greeting_card_content)
            } else {
                cardEditContent.setText(text)
                cardContent.text = text.replaceBlankLeaveOne(" ")
            }
        }
    }

    /**
     * Index into allCardPhotoList of the selected entry, or -1 when nothing is selected.
     */
    private var isButtonSelected = -1

    /**
     * Position picked in the gallery of additional photos, or -1 when none is picked.
     */
    private var morePhotoChoicePosition = -1

    /**
     * Mirrors a selection made on another screen. When there are three entries, the extra slot
     * copies the event entity's isSelect, and the posted index is adopted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SelectPhotoPositionEvent) {
        if (allCardPhotoList.size == 3){
            allCardPhotoList[allCardPhotoList.size -1].isSelect = event.photoEntity.isSelect
        }
        isButtonSelected = event.isSelect
        photoAdapter.notifyDataSetChanged()
    }

    /**
     * An empty URL falls back to the default card drawable.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event:SelectPhotoUrlEvent){
        cardPhoto.load(
            if (event.photoUrl == "") R.drawable.card_romantic_photo else event.photoUrl,
            "option_circle",holderRes = R.drawable.card_romantic_photo)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event:SelectMorePhotoAttachIdEvent){
        // Forwards the gallery's attach ID to the callback, passing an empty string through
        // unchanged.
        viewModel.callback?.romanticCardAttachID(if (event.photoAttachId != "") event.photoAttachId else "")
    }

    /**
     * Same fallback as the url event above: an empty URL shows the default drawable.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event:SelectMorePhotoUrlEvent){
        cardPhoto.load(
            if (event.photoUrl == "") R.drawable.card_romantic_photo else event.photoUrl,
            "option_circle",holderRes = R.drawable.card_romantic_photo)
    }

    /**
     * Handles a gallery pick for the extra slot. A placeholder resets the slot. Any other photo
     * replaces it, deselects the first two entries, makes index 2 the selection and saves that
     * choice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event:MoreCardPhotoEvent){
        if (event.photoEntity.url == "photo_placeHolder"){
            allCardPhotoList[allCardPhotoList.size -1] = PhotoEntity(url = "photo_placeHolder")
        }else{
            allCardPhotoList[allCardPhotoList.size -1] = event.photoEntity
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
     * Photos after the first two visible ones are the candidates for the extra slot. With four
     * visible photos, two candidates remain.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDeletePhotoSuccessEvent(event: DeletePhotoEvent) {
        val user = UserManager.getInstance().user!!
        val photoList: List<PhotoEntity> = user.photos.filter{it.status != 0}
        val allPhotoList =if (photoList.size > 2) photoList.subList(2,photoList.size) else emptyList()
        // With no candidates left, the extra slot can only show the placeholder.
        if (allPhotoList.isEmpty()){
            allCardPhotoList[allCardPhotoList.size -1] = PhotoEntity(url = "photo_placeHolder")
            photoAdapter.notifyItemChanged(allCardPhotoList.size -1)
        }
        // When one of the first two photos is gone, the leading slots no longer match the user's photos.
        val leadingChanged = photoList.take(2).map { it.attachId } != allCardPhotoList.dropLast(1).map { it.attachId }
        // Forces a full reset when the saved gallery position equals the number of remaining
        // candidates (for example position 2 with two candidates) or when the leading photos
        // changed. The reset clears the preview, the attach ID and both saved indexes.
        if (allPhotoList.size == morePhotoChoicePosition || leadingChanged){
            allCardPhotoList.clear()
            val user = UserManager.getInstance().user!!
            val photoList: List<PhotoEntity> = user.photos.filter{ it.status != 0 }
            allCardPhotoList.addAll(photoList.take(2))
            allCardPhotoList.add(PhotoEntity(url = "photo_placeHolder"))
            allCardPhotoList.forEach { it.isSelect = false }
            cardPhoto.load(
                    R.drawable.card_romantic_photo,
                    "option_circle",
                    holderRes = R.drawable.card_romantic_photo
            )
            viewModel.callback?.romanticCardAttachID("")
            isButtonSelected = -1
            viewModel.dialogCardChoicePosition.value = isButtonSelected
            morePhotoChoicePosition = -1
            photoAdapter.notifyDataSetChanged()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event:MorePhotoPositionEvent){
        morePhotoChoicePosition = event.isSelect
    }

    /**
     * Unregistering here pairs with the registration in initView, so subscribers keep receiving
     * events until the fragment is destroyed.
     */
    override fun onDestroy() {
        EventBusHelper.unregister(this)
        super.onDestroy()
    }

}
