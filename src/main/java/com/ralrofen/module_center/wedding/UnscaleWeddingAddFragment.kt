/*
 * Builds a form for submitting a wedding-company listing: planner name, street address, a region
 * picked through a dialog, a phone number with a searchable country-code list, a URL, a
 * description of at least 150 characters and up to four photos. Text watchers, the region dialog,
 * the code picker and photo changes all call sendClickable, which enables the submit button only
 * while the required fields pass their checks. Submitting first compresses and uploads any real
 * photos, then posts the form with the returned attachment ids joined by commas, and posts an
 * AddUnscaleWeddingEvent on success. The photo grid keeps a trailing placeholder entry that opens
 * the gallery while fewer than four photos are chosen.
 */
package com.ralrofen.module_center.wedding

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.launcher.ARouter
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.SoftKeyBoardListener
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.data.entity.PhoneCodeEntity
import com.ralrofen.common.data.entity.PhotoEntity
import com.ralrofen.common.db.LocationDao
import com.ralrofen.common.db.LocationDatabase
import com.ralrofen.common.dialog.ChooseRegionDialog
import com.ralrofen.common.event.AddUnscaleWeddingEvent
import com.ralrofen.common.extend.observeKeyboardChange
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ApiException
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.fragmentNavigation
import com.ralrofen.common.router.with
import com.ralrofen.common.util.CompressorPhoto
import com.ralrofen.common.util.PermissionHelper
import com.ralrofen.common.util.PhoneCodeUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.addGridItemDecoration
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.gallery.entity.AssetEntity
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.Flog
import com.ralrofen.module_center.R
import kotlinx.coroutines.launch

class UnscaleWeddingAddFragment : BaseFragment() {

    companion object {

        /**
         * Upper bound on photos, shared by the grid adapter, the gallery's max_selected_size and
         * the placeholder rule in onActivityResult.
         */
        private const val MAX_PHOTO_NUM = 4
        /**
         * Initial countryId of locationEntity, and the country whose states updateCountry queries.
         */
        private const val DEFAULT_COUNTRY_ID = "237"
        /**
         * Path value of the add-photo tile; every upload and gallery hand-off filters entries with
         * this path out first.
         */
        private const val TYPE_PHOTO_PLACEHOLDER = "photo_placeHolder"
    }

    private val weddingPlannerName by bind<EditText>(R.id.et_wedding_planner_name)
    private val streetAddress by bind<EditText>(R.id.street_address)
    private val country by bind<LinearLayout>(R.id.country_content)
    private val countryText by bind<TextView>(R.id.country_text)
    private val state by bind<LinearLayout>(R.id.state_content)
    private val stateText by bind<TextView>(R.id.state_text)
    internal val city by bind<LinearLayout>(R.id.city_content)
    private val cityText by bind<TextView>(R.id.city_text)
    private val countryCode by bind<View>(R.id.v_country_code)
    private val etPhoneNumber by bind<EditText>(R.id.et_phone_num)
    private val editUrl by bind<EditText>(R.id.et_url)
    private val aboutWedding by bind<EditText>(R.id.about_wedding)
    private val photoList by bind<RecyclerView>(R.id.photo_list)
    private val sendWedding by bind<TextView>(R.id.btn_button)

    private val codeList by bind<RecyclerView>(R.id.rv_code_data)
    private val tvCountryCode by bind<TextView>(R.id.tv_code)
    internal val addPhotoTitle by bind<TextView>(R.id.photo_title)
    private val scrollView by bind<ScrollView>(R.id.scrollView)
    private val etSearchPhoneNum: EditText by bind(R.id.etSearchPhoneNum)
    private val clPhoneNumber: ConstraintLayout by bind(R.id.clPhoneNumber)
    private val tvError: TextView by bind(R.id.tvError)
    private val tvUrlError: TextView by bind(R.id.tv_url_error)
    /**
     * Starts with only a countryId; each region-dialog result replaces the whole object through
     * updateLocation, and postWedding sends its country, state and city ids.
     */
    internal var locationEntity: LocationEntity = LocationEntity(countryId = DEFAULT_COUNTRY_ID)

    private val locationDao: LocationDao by lazy {
        LocationDatabase.getInstance().locationDao()
    }

    private lateinit var selectPhoneCodeBean: PhoneCodeEntity
    private var phoneCodeBeans = mutableListOf<PhoneCodeEntity>()
    /**
     * Zero means no code has been taken yet, so initCodeList adopts the locale default only on
     * that first pass.
     */
    private var phoneCountryCode = 0
    /**
     * Mirrors the phone field's focus so the keyboard observer in initInput knows whether to check
     * the phone length.
     */
    private var etPhoneNumberHasFocus = false

    /**
     * Holds the chosen assets followed by at most one placeholder, which sits last whenever fewer
     * than MAX_PHOTO_NUM real assets are present; the real count is therefore size minus one while
     * the placeholder is there.
     */
    internal val selectedAssetList: ArrayList<AssetEntity> = ArrayList()
    private lateinit var galleryAdapter: UserProfileGalleryAdapter

    /**
     * Released in onDestroy.
     */
    private var softKeyBoardListener: SoftKeyBoardListener? = null

    override val layoutResId: Int
        get() = R.layout.fragment_add_unscale_wedding

    override fun initView(root: View) {
        initCodeList()
        initPhotoList()
        initInput()

        state.click {
            showChooseLocationDialog(1)
        }
        city.click {
            showChooseLocationDialog(2)
        }
        countryCode.click {
            clPhoneNumber.isVisible = !clPhoneNumber.isVisible
        }
        // Stays disabled until sendClickable finds every required field valid.
        sendWedding.isEnabled = false
        sendWedding.click {
            if (weddingPlannerName.text.toString().trim().isEmpty()) {
                ToastUtils.textToast("")
            }
            uploadPhoto()
        }
        // The first callback scrolls whichever of the four listed fields has focus into view;
        // other fields are left where they are.
        softKeyBoardListener = SoftKeyBoardListener(requireActivity(), {
            when {
                aboutWedding.isFocused -> scrollTo(aboutWedding)
                editUrl.isFocused -> scrollTo(editUrl)
                etPhoneNumber.isFocused -> scrollTo(etPhoneNumber)
                streetAddress.isFocused -> scrollTo(streetAddress)
                else -> {

                }
            }

        }, { })
    }

    /**
     * Type 1 edits the state and type 2 the city; every branch stores the dialog's entity first so
     * the update method reads the new values, and picking a state also reveals the city row before
     * the button state is rechecked.
     */
    private fun showChooseLocationDialog(type: Int) {
        ChooseRegionDialog(requireContext(), type, locationEntity, false, {
            when (type) {
                0 -> {
                    updateLocation(it)
                    updateCountry()
                }
                1 -> {
                    updateLocation(it)
                    updateState()
                    city.visible()
                }
                2 -> {
                    updateLocation(it)
                    updateCity()
                }
            }
            sendClickable()
        }).show()
    }

    /**
     * Returns null while the fragment is not added, so callers never get the lazily built field
     * list from a detached fragment.
     */
    fun getHideInputView() = if (isAdded) hideKeyBordInput else null

    /**
     * True when anything has been entered. selectedAssetList.size <= 1 means only the placeholder
     * is present, so one real photo plus the placeholder (size 2) already counts as content.
     */
    fun checkWeddingInfo(): Boolean {
        return !(weddingPlannerName.text.trim().isEmpty()
                && streetAddress.text.trim().isEmpty()
                && stateText.text.isEmpty()
                && cityText.text.isEmpty()
                && etPhoneNumber.text.trim().isEmpty()
                && editUrl.text.trim().isEmpty()
                && aboutWedding.text.trim().isEmpty()
                && selectedAssetList.size <= 1)
    }

    /**
     * Only these four fields are listed; the phone field is not among them.
     */
    private val hideKeyBordInput:List<EditText> by lazy {
        mutableListOf(streetAddress, aboutWedding, editUrl, weddingPlannerName)
    }

    internal fun updateLocation(locationEntity: LocationEntity) {
        this.locationEntity = locationEntity
    }

    /**
     * Clears country, state and city labels first, so a new country never keeps an old state or
     * city on screen.
     */
    internal fun updateCountry() {
        countryText.text = ""
        stateText.text = ""
        cityText.text = ""
        if (locationEntity.country.isNotEmpty()) {
            countryText.text = locationEntity.country
            lifecycleScope.launch {
                // Builds (id, name) pairs for the states of DEFAULT_COUNTRY_ID, not of the chosen
                // country, leaving out four fixed ids.
                val stateList = locationDao.getStateListByCountryId(DEFAULT_COUNTRY_ID)
                    .filter {
                        it.id != "4010"
                                && it.id != "4163"
                                && it.id != "4175"
                                && it.id != "4208"
                    }
                    .map {
                        Pair(it.id, it.name)
                    }
            }
        }
    }

    /**
     * Clears state and city labels, then, only when a state name is set, shows it and loads that
     * state's cities.
     */
    private fun updateState(isGps: Boolean = false) {
        stateText.text = ""
        cityText.text = ""
        if (locationEntity.state.isNotEmpty()) {
            stateText.text = locationEntity.state
            requestCity(locationEntity.stateId, isGps)
        }
    }

    /**
     * Maps the response into (cityId, cityName) pairs; only when isGps is true and the list is not
     * empty does it look for the city whose name equals locationEntity.city and copy its id into
     * locationEntity. Errors are swallowed.
     */
    private fun requestCity(stateId: String, isGps: Boolean = false) {
        ApiService.api.getCityList(stateId).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(success = {
                val cityList = it.map { item -> Pair(item.cityId, item.cityName) }
                if (cityList.isNotEmpty()&&isGps){
                    var cityId=""
                    for (cityItem in it) {
                        if (cityItem.cityName==locationEntity.city){
                            cityId=cityItem.cityId
                            updateCity()
                        }
                    }
                    // An empty cityId means no name matched, so the stored entity is left
                    // untouched.
                    if (cityId.isNotEmpty()){
                        locationEntity.cityId = cityId
                        updateLocation(locationEntity)
                    }
                }
            }, error = { }, complete = { }))
    }

    /**
     * Logs the dotted address, then shows the city name only when one is set, keeping any earlier
     * label otherwise.
     */
    internal fun updateCity() {
        Flog.e(locationEntity.toDotAddress())
        if (locationEntity.city.isNotEmpty()) {
            cityText.text = locationEntity.city
        }
    }

    /**
     * Seeds the selection from the locale, then fills a searchable list from PhoneCodeUtils;
     * selectPhoneCodeBean must be set before the adapter binds rows, because convert compares
     * against it.
     */
    private fun initCodeList() {
        selectPhoneCodeBean = PhoneCodeUtils.getInstance().getLocalePhoneCodeBean()
        if (phoneCountryCode == 0) {
            phoneCountryCode = selectPhoneCodeBean.code
            etSearchPhoneNum.hint = selectPhoneCodeBean.en
        }
        // The label reads "+ " then the code, and postWedding prepends this exact label text to
        // the phone number.
        tvCountryCode.text = "+ ${selectPhoneCodeBean.code}"
        phoneCodeBeans.clear()
        phoneCodeBeans.addAll(PhoneCodeUtils.getInstance().phoneCodeBeans)
        val phoneCodeAdapter = PhoneCodeAdapter()
        // Picking a row updates the label and stored code, clears the search box and hides the
        // picker.
        phoneCodeAdapter.setOnItemClickListener { _, _, i ->
            selectPhoneCodeBean = phoneCodeAdapter.data[i]
            tvCountryCode.text = "+ " + selectPhoneCodeBean.code
            phoneCountryCode = selectPhoneCodeBean.code
            etSearchPhoneNum.setText("")
            clPhoneNumber.gone()
            sendClickable()
        }
        phoneCodeAdapter.setList(phoneCodeBeans)
        codeList.layoutManager = LinearLayoutManager(requireContext())
        codeList.adapter = phoneCodeAdapter
        // Filters on every edit with a case-insensitive substring match on the English name; an
        // empty query matches all entries, which restores the full list.
        etSearchPhoneNum.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                val temp = p0?.toString() ?: ""
                val result = mutableListOf<PhoneCodeEntity>()
                for (item in phoneCodeBeans) {
                    if (item.en.contains(temp, true)) {
                        result.add(item)
                    }
                }
                // Clears the adapter's own data and re-adds the matches, leaving phoneCodeBeans
                // intact as the unfiltered source.
                phoneCodeAdapter.removeEmptyView()
                phoneCodeAdapter.data.clear()
                phoneCodeAdapter.addData(result)
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}

        })
    }

    /**
     * Starts with the placeholder as the only entry, so the grid opens with just the add-photo
     * tile.
     */
    private fun initPhotoList() {
        selectedAssetList.clear()
        selectedAssetList.add(AssetEntity(TYPE_PHOTO_PLACEHOLDER))
        galleryAdapter = UserProfileGalleryAdapter(MAX_PHOTO_NUM).apply {
            setList(selectedAssetList)
            setItemClick {
                jumpAddPhoto()
            }
            setDeleteClick {
                remove(it)
                selectedAssetList.remove(it)

                // With four photos there is no placeholder; deleting one re-adds it and resets the
                // list, so the tile reappears.
                if (selectedAssetList.find { asset ->
                        asset.path == TYPE_PHOTO_PLACEHOLDER
                    } == null) {
                    selectedAssetList.add(AssetEntity(TYPE_PHOTO_PLACEHOLDER))
                    setList(selectedAssetList)
                }
                // Minus one for the placeholder: deleting one of four photos leaves three plus the
                // placeholder, so the title shows 3.
                addPhotoTitle.text = string(R.string.attachments, selectedAssetList.size - 1)
                sendClickable()
            }
        }

        // Three-column grid with 10 dp spacing between items.
        photoList.layoutManager = GridLayoutManager(requireContext(), 3)
        photoList.addGridItemDecoration(10.dp2Px(), 10.dp2Px(), skipLast = false, isBetween = true)
        photoList.adapter = galleryAdapter
    }

    /**
     * Runs inside the permission helper's callback and opens the gallery route with text, bottom
     * tip and review hidden.
     */
    private fun jumpAddPhoto() {
        PermissionHelper.requestByPhoto(requireActivity()) {
            val postcard = ARouter.getInstance().build("/common/gallery").with {
                withBoolean("text_show", false)
                withBoolean("show_bottom_tip", false)
                withBoolean("review_show", false)
                withInt("max_selected_size", MAX_PHOTO_NUM)
                // Sends only real assets, so the gallery starts with the current selection and
                // never sees the placeholder.
                withParcelableArrayList("selected_assets",
                    ArrayList<AssetEntity>().apply {
                        selectedAssetList.filter { t ->
                            t.path != TYPE_PHOTO_PLACEHOLDER
                        }.also { t ->
                            addAll(t)
                        }
                    })
                withIntegerArrayList("select_type", arrayListOf(1))
            }
            // Request code 10001 must match the check in onActivityResult or the returned
            // selection is ignored.
            fragmentNavigation(postcard, 10001)
        }
    }

    /**
     * Shows the loading state, then either uploads compressed photos and passes the server's
     * PhotoEntity list on, or posts with no photos.
     */
    private fun uploadPhoto() {
        showLoading()
        // Size above one means at least one real photo, since a single real photo is always
        // followed by the placeholder.
        if (selectedAssetList.size > 1) {
            CompressorPhoto().startByBody(
                this,
                selectedAssetList.filter { it.path != TYPE_PHOTO_PLACEHOLDER }.map { it.path }) { body ->
                ApiService.api.uploadFile(body.build().parts).compose(RxUtil.ioMain())
                    .subscribe(HttpResultSubscriber(this, success = {
                        dismissLoading()
                        postWedding(it)
                    }, error = { dismissLoading() }))
            }
        } else {
            postWedding(null)
        }

    }

    /**
     * Builds form-style keys under param[...] and posts them; success shows a toast and posts
     * AddUnscaleWeddingEvent, failure shows the exception message.
     */
    internal fun postWedding(photoList: List<PhotoEntity>?) {
        val params = HashMap<String, String>()
        val photoBuilder = StringBuilder()
        photoList?.forEach {
            photoBuilder.append(it.attachId).append(",")
        }
        // Photos with attachIds 5 and 9 give "5,9"; a null or empty list gives an empty string.
        val attachIds =
            if (photoBuilder.isNotEmpty()) photoBuilder.removeSuffix(",").toString() else ""
        params["param[subject]"] = weddingPlannerName.text.toString().trim()
        params["param[address]"] = streetAddress.text.toString().trim()
        params["param[country]"] = locationEntity.countryId
        params["param[state]"] = locationEntity.stateId
        params["param[city]"] = locationEntity.cityId
        // Only the label's ends are trimmed, so code 1 and number 5550100 give "+ 15550100".
        params["param[phone]"] = tvCountryCode.text.trim() .toString()+etPhoneNumber.text.toString()
            .trim()
        // URL and description are sent untrimmed, unlike the other text fields.
        params["param[url]"] = editUrl.text.toString()
        params["param[content]"] = aboutWedding.text.toString()
        params["param[attachId]"] = attachIds
        ApiService.api.postWeddingCompanyInfo(params).compose(RxUtil.ioMain())
            .compose(withLoading()).subscribe(HttpResultSubscriber(this,
                success = {
                    ToastUtils.textToast("Successful!", level = ToastUtils.TOAST_LEVEL_SUCCESS)
                    EventBusHelper.post(AddUnscaleWeddingEvent())
                }, error = { e: ApiException ->
                    ToastUtils.textToast(e.message)

                }))
    }

    /**
     * Requires trimmed name, address, phone and URL, a non-empty country label, a description of
     * at least 150 characters and a phone of at least 7 characters; state and city are not
     * checked.
     */
    internal fun sendClickable() {
        sendWedding.isEnabled =
            weddingPlannerName.text.toString().trim().isNotEmpty()
                    && streetAddress.text.toString().trim().isNotEmpty()
                    && countryText.text.toString().isNotEmpty()
                    && etPhoneNumber.text.toString().trim().isNotEmpty()
                    && editUrl.text.toString().trim().isNotEmpty()
                    && aboutWedding.text.toString().trim().length >= 150
                    && etPhoneNumber.text.toString().trim().length >= 7
    }

    /**
     * Name, address and phone watchers only recheck the button; the phone field also gets a length
     * error check when it loses focus or the keyboard hides.
     */
    private fun initInput() {
        weddingPlannerName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                sendClickable()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })
        streetAddress.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                sendClickable()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })
        // Only while the phone field has focus: when the keyboard closes, a trimmed length under 7
        // shows the error and anything longer hides it.
        activity?.observeKeyboardChange { bol ->
            if (etPhoneNumberHasFocus && !bol) {
                if (etPhoneNumber.text.toString().trim().length < 7) {
                    tvError.visible(true)
                } else {
                    tvError.visible(false)
                }
            }
        }
        // Records focus for the keyboard observer and runs the same under-7 check when focus
        // leaves the field.
        etPhoneNumber.setOnFocusChangeListener { _, b ->
            etPhoneNumberHasFocus = b
            if (!b) {
                if (etPhoneNumber.text.toString().trim().length < 7) {
                    tvError.visible(true)
                } else {
                    tvError.visible(false)
                }
            }
        }
        etPhoneNumber.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                sendClickable()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
        })
        editUrl.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                p0?.let {
                    // An empty field hides the error; any other text that URLUtil does not treat
                    // as an http or https URL shows it.
                    val hasError = URLUtil.isNetworkUrl(it.toString()).not() && it.isNotEmpty()
                    tvUrlError.visible(hasError)
                }
                sendClickable()
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })
        // Sets the description's 150 to 2000 range, emoji filtering and top padding; the 150
        // minimum matches the length check in sendClickable.
        aboutWedding.wrapperContent(requireContext(), {
            minCount = 150
            maxCount = 2000
            filterEmoji = true
            padding = Rect(0, 8.dp2Px(), 0, 0)
        }) {
            // Each content change rechecks the button, and the callback returns true.
            sendClickable()
            true
        }
    }

    /**
     * Waits 400 ms, then smooth-scrolls so the view's top edge, read at that later moment, lines
     * up with the scroll view's top.
     */
    private fun scrollTo(view: View) {
        view.postDelayed({
            scrollView.smoothScrollTo(0, view.top)
        }, 400)
    }

    /**
     * Jumps instantly, with no animation, unlike scrollTo.
     */
    fun scrollToTop() {
        scrollView.scrollTo(0, 0)
    }

    /**
     * Handles only the gallery result started with request code 10001 that came back with
     * RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            data?.extras?.getParcelableArrayList<AssetEntity>("selected_assets")
                ?.also {
                    // An empty or missing selection leaves the current photos as they are.
                    if (it.isNullOrEmpty().not()) {
                        selectedAssetList.clear()
                        selectedAssetList.addAll(it)
                        // The count is set before the placeholder is appended, so it reflects real
                        // photos only: two returned photos show 2.
                        addPhotoTitle.text = string(R.string.attachments, selectedAssetList.size)
                        // With four photos returned, no placeholder is added and the add tile
                        // disappears.
                        if (selectedAssetList.size < MAX_PHOTO_NUM) {
                            selectedAssetList.add(AssetEntity(TYPE_PHOTO_PLACEHOLDER))
                        }
                        galleryAdapter.setList(selectedAssetList)
                        sendClickable()
                    }
                }

        }
    }

    /**
     * Releases the keyboard listener before the base class finishes its teardown.
     */
    override fun onDestroy() {
        softKeyBoardListener?.destroy()
        super.onDestroy()
    }

    /**
     * Binds each country code row as "+" and the code with its English name, highlighting the row
     * whose code equals the current selection.
     */
    private inner class PhoneCodeAdapter : BaseQuickAdapter<PhoneCodeEntity, BaseViewHolder>(
        com.ralrofen.common.R.layout.item_phone_code
    ) {
        override fun convert(holder: BaseViewHolder, item: PhoneCodeEntity) {
            holder.setText(com.ralrofen.common.R.id.tvCode, "+" + item.code)
            holder.setText(com.ralrofen.common.R.id.tvEN, item.en)
            holder.getView<ConstraintLayout>(com.ralrofen.common.R.id.clRoot).isSelected =
                item.code == selectPhoneCodeBean.code
        }
    }
}
