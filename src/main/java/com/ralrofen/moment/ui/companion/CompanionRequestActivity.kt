/*
 * Shows a companion event and lets the user send a written request to join it, or to re-host it
 * once it has expired. The event comes either straight from the "KEY_COMPANION" extra or, when a
 * "KEY_COMPANION_OWNER" extra is present, from a network lookup. In both cases initDetail then
 * fills the read-only fields and initContent sets up the input and the join button. A boolean
 * resource picks one of two flows: the newer flow accepts any text and always enables the button,
 * while the older one needs 20 trimmed characters and checks whether the user has already asked.
 * On success postRequest broadcasts an event-bus message and closes the screen.
 */
package com.ralrofen.moment.ui.companion

import android.annotation.SuppressLint
import android.graphics.Rect
import android.text.Editable
import android.view.Gravity
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import com.ralrofen.common.SoftKeyBoardListener
import com.ralrofen.common.action.needVerify
import com.ralrofen.common.data.entity.CompanionAttendEntity
import com.ralrofen.common.data.entity.CompanionEntity
import com.ralrofen.common.data.entity.CompanionInviteEntity
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.CompanionJoinEvent
import com.ralrofen.common.event.CompanionStateChangeEvent
import com.ralrofen.common.manager.CompanionTypeManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.StringUtils
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.addSymbol
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.boolean_
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.drawable
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.replaceBlankLeaveOne
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.moment.R
import com.alibaba.android.arouter.facade.annotation.Route
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Opened through its ARouter path. When the owner extra is absent, the "KEY_COMPANION" extra must
 * hold a CompanionEntity.
 */
@Route(path = "/moment/requestCompanion")
class CompanionRequestActivity : BaseActivity() {

    private val loadView: DataLoadingView by bind(R.id.load_view)
    private val etContent: EditText by bind(R.id.et_content)
    private val scrollView: ScrollView by bind(R.id.scrollView)
    private val joinBtn: TextView by bind(R.id.requestJoin)

    private val back: ImageView by bind(R.id.back)
    private val tvTitle: TextView by bind(R.id.title)
    private val companionType: TextView by bind(R.id.companionType)
    private val tvAttendeesNumber: TextView by bind(R.id.tv_attendees_number)
    private val ivTimeStart: ImageView by bind(R.id.iv_time_start)
    private val ivTimeEnd: ImageView by bind(R.id.iv_time_end)
    /**
     * Lazy because the resource read needs the Activity as its context. It is first read in
     * initView, and the same value is used for the rest of the screen's life.
     */
    private val isNewFunEvent by lazy {
        boolean_(this, com.ralrofen.common.R.bool.fun_event_logic_optimization)
    }

    /**
     * The minimum trimmed input length that enables the join button. A value of 0 turns the check
     * off, since no length is below 0.
     */
    private var minEditCount: Int = 20

    /**
     * Assigned either from the intent in initView or from the network result in
     * getCompanionDetail. initDetail, initContent and postRequest all read it, so they must run
     * after it is set.
     */
    private lateinit var companionEntity: CompanionEntity

    override fun getLayoutId(): Int = R.layout.activity_companion_request

    @SuppressLint("ClickableViewAccessibility")
    override fun initView() {
        // Must be set before initContent, because setJoinState compares the input against this
        // threshold.
        minEditCount = if (isNewFunEvent) 0 else 20
        back.click {
            showBackDialog()
        }
        tvTitle.click {
            scrollView.scrollTo(0, 0)
        }

        val companionOwner =
            this.intent.getSerializableExtra("KEY_COMPANION_OWNER")
        // With an owner extra, the event is fetched instead. The return exits initView, so the
        // "KEY_COMPANION" extra is never read and the two init calls are made by the fetch
        // callback.
        companionOwner?.also {
            loadView.showLoading()
            getCompanionDetail(it as CompanionInviteEntity)
            return
        } ?: loadView.showContentView()
        companionEntity =
            this.intent.getSerializableExtra("KEY_COMPANION") as CompanionEntity

        initDetail()
        initContent()
    }

    private fun initContent() {
        // In the new flow the button is enabled whatever the text. setJoinState, which initInput
        // calls, also installs a click listener. The one set here comes last, so it holds until
        // setJoinState runs again and swaps in a listener that also logs analytics.
        if (isNewFunEvent) {
            initInput()
            joinBtn.setTextColor(
                color(
                    this,
                    com.ralrofen.common.R.color.text_theme
                )
            )
            joinBtn.background =
                drawable(
                    this,
                    com.ralrofen.common.R.drawable.shape_request_companion_btn
                )
            joinBtn.isEnabled = true
            if (companionEntity.anyoneCanAttend == 1) {
                joinBtn.text = string(com.ralrofen.common.R.string.label_attend)
            } else {
                joinBtn.text = string(com.ralrofen.common.R.string.request_to_attend)
            }
            joinBtn.click {
                needVerify {
                    postRequest()
                }
            }
        } else {
            // Old flow, four cases. A live event already asked for shows "REQUESTED", and an
            // expired event already asked for shows "ASKED". In both, the input is hidden and
            // still empty, so setJoinState sees 0 < 20 and disables the button. The other two
            // cases show an input for a request or a re-host.
            if (!companionEntity.isExpired()) {
                if (companionEntity.isAsked() == 1) {
                    etContent.gone()
                    setJoinState()
                    joinBtn.text = "REQUESTED"
                } else {
                    joinBtn.text =
                        string(com.ralrofen.common.R.string.request_to_attend)
                    initInput()
                }
            } else {
                if (companionEntity.isReHost() == 1) {
                    etContent.gone()
                    setJoinState()
                    joinBtn.text = "ASKED"
                } else {
                    joinBtn.text =
                        string(com.ralrofen.common.R.string.request_to_rehost)
                    initInput()
                }
            }
        }
    }

    private fun initInput() {
        // Input allows 2000 characters, with the minimum taken from minEditCount. The callback
        // re-evaluates the button state through setJoinState.
        etContent.wrapperContent(this, {
            minCount = minEditCount
            maxCount = 2000
            alwaysShow = true
            padding = Rect(0, 8.dp.toInt(), 0, 0)
        }, {
            setJoinState()
            true
        })
        // When the text has more lines than the field shows, the parent is told not to intercept
        // touches, so the field scrolls its own text instead of the page. Interception is allowed
        // again on ACTION_UP.
        @SuppressLint("ClickableViewAccessibility")
        etContent.setOnTouchListener { v, event ->
            if (v.id == R.id.et_content) {
                if (editTextCanVerticalScroll(etContent)) {
                    v.parent.requestDisallowInterceptTouchEvent(true)
                    if (event.action == MotionEvent.ACTION_UP) {
                        v.parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
            }
            false//return false,dispatch a event to next view
        }
        // An expired event is re-hosted rather than joined, so it gets the re-host hint.
        if (companionEntity.isExpired()) {
            etContent.hint =
                string(com.ralrofen.common.R.string.companion_rehost_content_hint)
        } else {
            etContent.hint =
                string(com.ralrofen.common.R.string.companion_request_content_hint)
        }
        // Its first callback scrolls the page to the bottom, keeping the input and the button in
        // view.
        registerKeyBoard()

        // Sets the starting state while the input is still empty.
        setJoinState()
    }

    private fun initDetail() {
        // Uses the free-text description when it is non-empty. Otherwise it looks for the type
        // list entry whose id equals the numeric type as a string. With no match it yields null,
        // which shows as "".
        val cusType = companionEntity.otherEventDesc.run {
            if (isNullOrEmpty()) {
                CompanionTypeManager.getInstance().companionTypeList.firstOrNull {
                    it.id == companionEntity.type.toString()
                }?.descr?.trim()?.toString()
            } else {
                companionEntity.otherEventDesc
            }
        }
        val title = replaceBlankLeaveOne(
            StringUtils.deleteSugar(companionEntity.title),
            "\n"
        ).addSymbol()
        findViewById<TextView>(R.id.companionTitle).text = title
        companionType.text = cusType ?: ""
        findViewById<TextView>(R.id.companionLocation).text =
            companionEntity.destination?.toDotAddress()
        findViewById<TextView>(R.id.companionLocationDetail).apply {
            val location = companionEntity.detailLocation
            // The detail line is shown only when the location has non-whitespace text.
            if (location?.trim()?.isNotEmpty() == true) {
                visible()
                text = replaceBlankLeaveOne(
                    StringUtils.deleteSugar(companionEntity.detailLocation),
                    "\n"
                )
            } else {
                gone()
            }
        }
        // Collapses any run of two or more line breaks, including lines that hold only whitespace,
        // into one blank line. For example, "a\n \n\nb" becomes "a\r\n\nb". "&amp;" is then
        // decoded to "&".
        findViewById<TextView>(R.id.companionContent).text =
            "Details: " + StringUtils.deleteSugar(
                companionEntity.describe.replace(
                    "(\\r?\\n(\\s*\\r?\\n)+)".toRegex(),
                    "\r\n\n"
                ).replace("&amp;", "&")
            )
        // departureTime and expectedTime are in seconds, and Date takes milliseconds. They are shown
        // in the zone the abbreviation names, or the device's zone when it names none.
        findViewById<TextView>(R.id.startTime).text =
            formatTime(Date(companionEntity.departureTime * 1000), companionEntity.timeZone) + " " + companionEntity.timezoneAbbr
        findViewById<TextView>(R.id.endTime).text =
            formatTime(Date(companionEntity.expectedTime * 1000), companionEntity.timeZone) + " " + companionEntity.timezoneAbbr
        // The new flow shows an attendee count instead of the time icons, and a title that depends
        // on whether anyone can attend.
        if (isNewFunEvent) {
            ivTimeStart.gone()
            ivTimeEnd.gone()
            tvAttendeesNumber.visible()
            tvAttendeesNumber.text =
                string(
                    R.string.label_attendees_number,
                    companionEntity.attendeesNum
                )

            tvTitle.text = if (companionEntity.anyoneCanAttend == 1) {
                string(com.ralrofen.common.R.string.title_attend)
            } else {
                string(com.ralrofen.common.R.string.title_request_attend)
            }
        }
    }

    /**
     * Compares the trimmed length with minEditCount. With a minimum of 20, "   hello   " trims to
     * 5 characters and disables the button. The disabled branch installs an empty click handler,
     * replacing any earlier one.
     */
    private fun setJoinState() {
        val content: Editable = etContent.text

        if (content.trim().length < minEditCount) {
            joinBtn.setTextColor(
                color(
                    this,
                    com.ralrofen.common.R.color.color_999999
                )
            )
            joinBtn.background =
                drawable(
                    this,
                    com.ralrofen.common.R.drawable.shape_requestion_companion_btn_disable
                )
            joinBtn.isEnabled = false
            joinBtn.click { }
        } else {
            joinBtn.setTextColor(
                color(
                    this,
                    com.ralrofen.common.R.color.text_theme
                )
            )
            joinBtn.background =
                drawable(
                    this,
                    com.ralrofen.common.R.drawable.shape_request_companion_btn
                )
            joinBtn.isEnabled = true
            joinBtn.click {
                needVerify {
                    // Analytics is logged as soon as the request is sent, without waiting for its
                    // result. The event name depends on whether the event has expired.
                    postRequest()
                    if (companionEntity.isExpired()) {
                        AnalysisHelper.logEvent(
                            "Events_Rehost_Click",
                            mapOf(
                                "Button_Name" to "Request_Form_Post"
                            )
                        )
                    } else {
                        AnalysisHelper.logEvent(
                            "Events_Button_Click",
                            mapOf(
                                "Button_Name" to "Request_Form_Post"
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * A new formatter is built for each call, using US month names and the given zone. The whole
     * result is lowercased and then only its first character is capitalised. So "Jun 05" keeps
     * "Jun", while "PM" becomes "pm".
     */
    private fun formatTime(date: Date, zone: TimeZone): String {
        val displayFormat = SimpleDateFormat(
            "MMM dd, yyyy h:mm aa",
            Locale.US
        ).apply { timeZone = zone }.format(date)
            .lowercase(Locale.ROOT)
        return displayFormat.replaceFirstChar {
            if (it.isLowerCase()) it.titlecase(Locale.US) else it
                .toString()
        }
    }

    /**
     * Null until initInput registers it. onDestroy releases it.
     */
    private var softKeyBoardListener: SoftKeyBoardListener? = null

    /**
     * True when the text wraps to more lines than maxLines allows, meaning the field has to
     * scroll.
     */
    private fun editTextCanVerticalScroll(editText: EditText): Boolean = editText.lineCount > editText.maxLines

    private fun registerKeyBoard() {
        softKeyBoardListener =
            SoftKeyBoardListener(this, {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN)
            }, { })
    }

    /**
     * The parameter shadows the field, so the field is set through the qualified this. An empty
     * result means the event no longer exists, and the screen closes with a tip. Otherwise the
     * first item is used. On a failure the screen also closes, after a toast.
     */
    private fun getCompanionDetail(companionEntity: CompanionInviteEntity) {
        ApiService.api.setCompanionDetail(
            companionEntity.companionOwnerId,
            1,
            companionId = companionEntity.companionId
        )
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    onNext = {
                        if (it.isEmpty()) {
                            ToastUtils.textToast(string(R.string.event_removed_tip))
                            this@CompanionRequestActivity.finish()
                        } else {
                            loadView.showContentView()
                            this@CompanionRequestActivity.companionEntity = it[0]
                            initDetail()
                            initContent()
                        }
                    },
                    onError = {
                        ToastUtils.textToast("Failed to load the event, please try again")
                        this@CompanionRequestActivity.finish()
                    },
                    onComplete = { }
                )
            )
    }

    /**
     * Sends the trimmed text with mode 2 for an expired event (re-host) and 1 otherwise, under a
     * loading indicator. Only a success posts an event and finishes. onError does nothing here, so
     * on failure the screen stays open with the text kept.
     */
    private fun postRequest() {
        ApiService.api.requestCompanion(
            companionEntity.companionId,
            etContent.text.trim().toString(),
            if (companionEntity.isExpired()) 2 else 1
        ).compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(
                HttpResultSubscriber(
                    onNext = {
                        if (isNewFunEvent) {
                            // State 2 means anyone could attend, so the user has joined directly.
                            // That case also carries an attend entry with the current user's
                            // avatar, or "" when no user is present. Otherwise the state is 3 with
                            // no entry.
                            EventBusHelper.post(
                                CompanionStateChangeEvent(
                                    companionEntity.companionId,
                                    if (companionEntity.anyoneCanAttend == 1) 2 else 3,
                                    if (companionEntity.anyoneCanAttend == 1) {
                                        CompanionAttendEntity(
                                            profile = UserManager.getInstance().user.let {
                                                ListUserEntity(
                                                    avatar = it?.avatar ?: ""
                                                )
                                            }
                                        )
                                    } else null
                                )
                            )
                            ToastUtils.textToast(
                                com.ralrofen.common.R.string.message_sent_upper,
                                level = ToastUtils.TOAST_LEVEL_SUCCESS,
                                textSize = 15f,
                                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                            )
                        } else {
                            EventBusHelper.post(
                                CompanionJoinEvent(companionEntity.companionId)
                            )
                        }
                        this@CompanionRequestActivity.finish()
                    },
                    onError = { },
                    onComplete = { }
                )
            )
    }

    /**
     * Blank input closes the screen at once. Otherwise a dialog asks for confirmation: the right
     * button keeps editing and the left button leaves.
     */
    private fun showBackDialog() {
        if (etContent.text.trim().isEmpty()) {
            finish()
        } else {
            CustomAlertDialog(
                this,
                string(com.ralrofen.common.R.string.companion_request_cancel_title_1),
                string(com.ralrofen.common.R.string.companion_request_cancel_word),
                string(com.ralrofen.common.R.string.label_keep_edit),
                string(com.ralrofen.common.R.string.label_leave),
                rightAction = { },
                leftAction = {
                    finish()
                }
            ).show()
        }
    }

    /**
     * The system back key takes the same path as the back icon.
     */
    override fun onBackPressed() {
        showBackDialog()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Hides the keyboard when a touch lands outside the input. The event is still passed on
        // normally.
        hideInputWhenTouchOtherView(this, ev, mutableListOf(etContent))
        return super.dispatchTouchEvent(ev)
    }

    override fun onDestroy() {
        // Releases the keyboard listener before the Activity is torn down.
        softKeyBoardListener?.destroy()
        super.onDestroy()
    }
}
