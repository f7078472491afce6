/*
 * Lets the user star-rate an app center item with optional text, then posts either a new review or
 * an edit of an existing one. initView reads the intent extras, builds the toolbar, wires the text
 * counter and rating bar to refresh the post button, and prefills fields when editing. Posting
 * picks addReview or editReview from the opening source; on success each broadcasts events through
 * EventBusHelper and shows a thank-you dialog whose dismissal closes the screen. The back icon and
 * back press both ask before discarding a rating or typed text.
 */
package com.ralrofen.module_center

import android.graphics.Rect
import android.widget.EditText
import android.widget.TextView
import com.ralrofen.common.data.entity.AppCenterReviewEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.AddAppCenterReviewEvent
import com.ralrofen.common.event.ChangeAppReviewEvent
import com.ralrofen.common.event.UpdateAppReviewListEvent
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.util.wrapperContent
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.color
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.dp
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.utils.EventBusHelper
import com.willy.ratingbar.ScaleRatingBar
import java.util.Locale

class RateAppCenterActivity : BaseActivity() {
    companion object {
        const val OPEN_FROM_APP_CENTER_LIST = "OPEN_FROM_APP_CENTER_LIST"
        const val OPEN_FROM_REVIEW_EDIT = "OPEN_FROM_REVIEW_EDIT"
        const val OPEN_FROM_REVIEW_LIST = "OPEN_FROM_REVIEW_LIST"
        const val RATE_APP_CENTER_OPEN_FROM = "RATE_APP_CENTER_OPEN_FROM"
        const val EDIT_REVIEW_ENTITY = "EDIT_REVIEW_ENTITY"
    }

    private val simpleRatingBar by bind<ScaleRatingBar>(R.id.simpleRatingBar)
    private val etContent: EditText by bind(R.id.etContent)

    private var appCenterId = 0

    /**
     * Set by the rating listener; the post button and both requests read this rather than the bar.
     */
    private var currentRate = 0f

    /**
     * Assigned inside initToolbar, so initToolbar must run before anything calls checkPostBtn.
     */
    private lateinit var tvPost: TextView

    private var openFrom = ""

    private var reviewEntity: AppCenterReviewEntity? = null

    override fun getLayoutId() = R.layout.activity_rate_app_center

    override fun initView() {
        initToolbar()
        appCenterId = intent.getIntExtra("APP_CENTER_ITEM_ID", 0)
        // A missing extra falls back to OPEN_FROM_REVIEW_LIST, which postAppCenterReview treats as
        // an edit.
        openFrom = intent.getStringExtra(RATE_APP_CENTER_OPEN_FROM) ?: OPEN_FROM_REVIEW_LIST
        reviewEntity = intent.getSerializableExtra(EDIT_REVIEW_ENTITY) as AppCenterReviewEntity?

        etContent.wrapperContent(this, {
            minCount = 0
            // The counter allows 0 to 500 characters, so empty text is accepted.
            maxCount = 500
            alwaysShow = true
            padding = Rect(15.dp.toInt(), 8.dp.toInt(), 15.dp.toInt(), 0)
        }, {
            checkPostBtn()
            true
        })

        simpleRatingBar.run {
            rating = 0f
            setOnRatingChangeListener { _, rating, _ ->
                currentRate = rating
                checkPostBtn()
            }
        }
        // Fields are prefilled only when opened for editing with a review entity supplied.
        if (openFrom == OPEN_FROM_REVIEW_EDIT && reviewEntity != null) {
            reviewEntity!!.apply {
                etContent.setText(content)
                simpleRatingBar.rating = score
                checkPostBtn()
            }
        }
    }

    private fun checkPostBtn() {
        // Only the rating decides, so text is optional: rating 3 with empty text enables Post,
        // while rating 0 disables it even with text.
        tvPost.isEnabled = currentRate > 0f
        if (tvPost.isEnabled) {
            tvPost.setTextColor(color(R.color.text_theme))
        } else {
            tvPost.setTextColor(color(R.color.color_888888))
        }
    }

    private fun initToolbar() {
        toolbar.apply {
            left(R.drawable.icon_back).click(action = { discardTipsDialog() })
            // Locale.ROOT keeps the upper-casing independent of the device language.
            center(getString(R.string.label_write_a_review).toUpperCase(Locale.ROOT))
            right(R.string.label_post.string()).run {
                click(action = { postAppCenterReview() })
                // Post starts disabled and grey until a rating above zero is chosen.
                setTextColor(color(R.color.color_888888))
                isEnabled = false
                tvPost = this
            }
        }
    }

    private fun postAppCenterReview() {
        // Only OPEN_FROM_APP_CENTER_LIST adds a review; OPEN_FROM_REVIEW_EDIT and
        // OPEN_FROM_REVIEW_LIST both edit.
        if (openFrom == OPEN_FROM_APP_CENTER_LIST) {
            addReview()
        } else {
            editReview()
        }
    }

    private fun addReview() {
        // The request sends trimmed text and the rating truncated to an Int, so 3.5 is sent as 3,
        // while the events below carry the Float.
        ApiService.api.addAppCenterReview(
            etContent.text.trim().toString(), appCenterId, currentRate.toInt()
        ).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(
            HttpResultSubscriber(this, {
                AddAppCenterReviewEvent().apply {
                    // Unlike the request and the edit event, this event carries the untrimmed
                    // text.
                    content = etContent.text.toString()
                    appCenterItemId = appCenterId
                    score = currentRate
                    reviewId = it.reviewId
                    EventBusHelper.post(this)
                }
                if (openFrom == OPEN_FROM_APP_CENTER_LIST) {
                    UpdateAppReviewListEvent().apply {
                        // The event reports this one review as the average, with a count of 1.
                        avgScore = currentRate.toDouble()
                        appCenterItemId = appCenterId
                        reviewCount = 1
                        EventBusHelper.post(this)
                    }
                }
                showTipsDialog()
            }, {
                ToastUtils.textToast(it.message)
            })
        )
    }

    private fun editReview() {
        ApiService.api.editAppCenterReview(
            etContent.text.trim().toString(), reviewEntity!!.reviewId, currentRate.toInt()
        ).compose(RxUtil.ioMain()).compose(withLoading()).subscribe(HttpResultSubscriber(this, {
            ChangeAppReviewEvent().apply {
                // Carries both the entity's previous score and the new rating.
                oldScore = reviewEntity!!.score
                newScore = currentRate
                content = etContent.text.trim().toString()
                reviewId = reviewEntity!!.reviewId
                appCenterItemId = appCenterId
                EventBusHelper.post(this)
            }
            showTipsDialog()
        }, {
            ToastUtils.textToast(it.message)
        }))
    }

    private fun showTipsDialog() {
        CustomAlertDialog(
            this, rightText = R.string.label_ok.string(), title = "Thanks for your feedback.",
            rightBtnColor = R.color.text_theme,
            rightAction = {
            }).apply {
            // Any dismissal, including the OK button, finishes the activity.
            setOnDismissListener { finish() }
        }.show()
    }

    private fun discardTipsDialog() {
        // Whitespace-only text counts as empty, so with no rating the screen closes without
        // asking.
        if (currentRate > 0f || etContent.text.trim().isNotEmpty()) {
            // The discard button finishes the activity; the other button has an empty action, so
            // the user stays on the screen.
            CustomAlertDialog(
                this, leftText = R.string.label_YES.string(), rightText = R.string.label_discard.string(),
                title = R.string.label_discard_app_review.string(), canceledOutSide = false, leftAction = {},
                rightAction = {
                finish()
            }).show()
        } else {
            finish()
        }
    }

    /**
     * Routes the system back press through the same discard check as the toolbar back icon.
     */
    override fun onBackPressed() {
        discardTipsDialog()
    }
}
