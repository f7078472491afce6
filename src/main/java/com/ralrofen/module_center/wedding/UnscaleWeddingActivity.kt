/*
 * Shows a paged list of wedding entries filtered by city, with a form fragment that can overlay
 * the list to add a new entry. On start it loads page 1 and the city list; the city dialog,
 * pull-to-refresh and load-more each change currentPage or currentCityId and then call
 * requestWeddingInfo, which reads both fields. The add form is opened from the adapter and closed
 * through hideShowAddFragment, either directly or after checkWeddingFragment asks the user to
 * confirm discarding it. Back presses, the back icons and city changes all go through
 * checkWeddingFragment. An EventBus event closes the form and reloads the list once an entry is
 * added.
 */
package com.ralrofen.module_center.wedding

import com.alibaba.android.arouter.facade.annotation.Route
import android.content.res.Resources
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.recyclerview.widget.RecyclerView

import com.ralrofen.common.BaseListRefreshFooter
import com.ralrofen.common.BaseListRefreshHeader
import com.ralrofen.common.data.entity.toList
import com.ralrofen.common.data.entity.WeddingCityLocationEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.event.AddUnscaleWeddingEvent
import com.ralrofen.common.extend.showDialogFragment
import com.ralrofen.common.extend.vertical
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.hideInputWhenTouchOtherView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.module_center.R
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshFooter
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.zackratos.ultimatebarx.ultimatebarx.UltimateBarX

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * ARouter opens this activity by this path.
 */
@Route(path = "/tabAppCenter/unscaleWedding")
class UnscaleWeddingActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_unscale_wedding

    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)
    private val weddingRv: RecyclerView by bind(R.id.weddingRv)
    private val weddingSpot: ConstraintLayout by bind(R.id.weddingSpot)
    val weddingSearchRegion: TextView by bind(R.id.weddingSearchRegion)
    private val groupTopView: Group by bind(R.id.group_top_view)
    private val ivBack: ImageView by bind(R.id.ivBack)
    private val ivBackBlack: ImageView by bind(R.id.ivBack_black)
    val tvWeddingLabelIn: TextView by bind(R.id.tv_in)
    private val smartRefresh: SmartRefreshLayout by bind(R.id.smartRefresh)
    private var adapter: UnscaleWeddingAdapter? = null

    private lateinit var baseRefreshHeader: BaseListRefreshHeader
    private lateinit var baseRefreshFooter: BaseListRefreshFooter
    private var addWeddingFragment: UnscaleWeddingAddFragment? = null

    /**
     * Page numbers start at 1; load-more raises this before the request, and the error handler
     * lowers it again.
     */
    var currentPage = 1 //当前分页
    /**
     * The city shown; null (the default) is "All cities".
     */
    var currentCityId: Int? = null
    private val tvTopTitle: TextView by bind(R.id.title)

    /**
     * Stays null until the city request succeeds, so until then a tap on the city selector does
     * nothing.
     */
    private var cityList: List<WeddingCityLocationEntity>? = null

    override fun initView() {
        dataLoading.showLoading()
        EventBusHelper.register(this)

        // The list screen uses light(false); hideShowAddFragment switches to light(true) while the
        // form is shown and back when it closes.
        UltimateBarX.with(this).light(false).transparent().applyStatusBar()

        requestWeddingInfo()
        requestWeddingCityInfo()
        bindView()
    }

    /**
     * With isHide true it removes the form only if one exists and restores the list header; with
     * false it builds a new form each time and replaces the container content.
     * commitAllowingStateLoss lets the commit go through even after the activity state has been
     * saved.
     */
    private fun hideShowAddFragment(isHide: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        if (isHide) {
            if (addWeddingFragment != null) {
                ivBackBlack.gone()
                groupTopView.visible()
                UltimateBarX.with(this).light(false).transparent().applyStatusBar()
                transaction.remove(addWeddingFragment!!)
                addWeddingFragment = null
            }
        } else {
            ivBackBlack.visible()
            groupTopView.gone()
            UltimateBarX.with(this).light(true).transparent().applyStatusBar()
            addWeddingFragment = UnscaleWeddingAddFragment()
            transaction.replace(R.id.wedding_fragment_container, addWeddingFragment!!)
        }
        transaction.commitAllowingStateLoss()
    }

    /**
     * If a visible form has entered data (checkWeddingInfo true), a discard dialog lets the user
     * keep editing or close the form; without data the form closes at once. The activity finishes
     * only when no visible form is open and finishPage is true, so the first back press closes the
     * form.
     */
    fun checkWeddingFragment(finishPage: Boolean) {
        if (addWeddingFragment != null) {
            if (!addWeddingFragment!!.isHidden) {
                if (addWeddingFragment!!.checkWeddingInfo()) {
                    CustomAlertDialog.getDiscardDialog(this, false, null, {
                        //继续
                    }, {
                        //退出
                        hideShowAddFragment(true)
                    }).show()
                } else {
                    hideShowAddFragment(true)
                }
            } else {
                if (finishPage) {
                    finish()
                }
            }
        } else {
            if (finishPage) {
                finish()
            }
        }
    }

    private fun bindView() {
        weddingRv.vertical()
        // Each item callback from the adapter opens the add form.
        adapter = UnscaleWeddingAdapter { hideShowAddFragment(false) }
        weddingRv.adapter = adapter
        weddingSpot.click {
            if (cityList.isNullOrEmpty()) return@click
            val dialog =
                WeddingCityChoiceDialog.obtainDialog(cityList)
            dialog.setCityCallBack { cityEntity ->
                checkWeddingFragment(false)
                // A selected city shows its name with the "in" label; "All cities" (null) clears
                // the text and hides the label.
                weddingSearchRegion.text = if (cityEntity != null) {
                    tvWeddingLabelIn.visible()
                    cityEntity.cityName
                } else {
                    tvWeddingLabelIn.gone()
                    ""
                }
                currentPage = 1
                // A null city ("All cities") lists the companies of every city.
                currentCityId = cityEntity?.cityId?.toIntOrNull()
                requestWeddingInfo()
            }
            showDialogFragment(dialog)
        }
        ivBack.click {
            checkWeddingFragment(true)
        }

        ivBackBlack.click {
            checkWeddingFragment(true)
        }


        baseRefreshHeader = BaseListRefreshHeader(this)
        baseRefreshFooter = BaseListRefreshFooter(this)
        setRefreshHeaderAndFooter(baseRefreshHeader, baseRefreshFooter)

        smartRefresh.setOnRefreshListener {
            currentPage = 1
            requestWeddingInfo()
        }

        smartRefresh.setOnLoadMoreListener {
            // Raised before the request; on failure the error handler puts it back, so page 3
            // failing leaves currentPage at 2.
            currentPage++
            requestWeddingInfo()
        }

        tvTopTitle.click {
            weddingRv.scrollToPosition(0)
            // The title tap scrolls both the list and, if open, the form.
            addWeddingFragment?.scrollToTop()
        }
    }

    /**
     * 设置下拉刷新上拉加载更多头部底部
     */
    private fun setRefreshHeaderAndFooter(header: RefreshHeader, footer: RefreshFooter) {
        // Ends any running refresh before the header is replaced.
        if (smartRefresh.isRefreshing) {
            smartRefresh.finishRefresh()
        }
        smartRefresh.setRefreshHeader(header)
        smartRefresh.setRefreshFooter(footer)
    }


    fun requestWeddingInfo() {
        // Page and city are read when the call is made, so callers set currentPage and
        // currentCityId first.
        ApiService.api.getUnscaleWeddingInfo(currentPage, cityId = currentCityId)
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    {
                        dataLoading.showContentView()
                        // Content is shown even for an empty page; an empty page 1 empties the list.
                        if (currentPage == 1) {
                            // Page 1 replaces the whole list; later pages are appended.
                            adapter?.setList(it.toMutableList())
                        } else {
                            adapter?.addData(it)
                        }
                    },
                    {
                        dataLoading.showContentView()
                        // A failed page 1 keeps currentPage at 1 and leaves the old list in place.
                        if (currentPage > 1) currentPage--
                    },
                    complete = {
                        smartRefresh.finishRefresh()
                        smartRefresh.finishLoadMore()
                    }
                )
            )
    }

    private fun requestWeddingCityInfo() {
        ApiService.api.getWeddingCityInfo()
            .compose(RxUtil.ioMain())
            .subscribe(
                HttpResultSubscriber(
                    this,
                    {
                        // Only this success handler fills cityList.
                        cityList = it.toList()
                    }
                )
            )
    }

    /**
     * super is not called; leaving the screen happens only through finish in checkWeddingFragment.
     */
    override fun onBackPressed() {
        checkWeddingFragment(true)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // While the form exists, a touch outside its input view hides the soft keyboard; the event
        // is still passed on.
        addWeddingFragment?.getHideInputView()?.let {
            hideInputWhenTouchOtherView(ev, it)
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Forces fontScale to 1 on every call, so the system font size setting does not change text
     * size here.
     */
    override fun getResources(): Resources {
        val resources = super.getResources()
        val configuration = resources.configuration
        configuration.fontScale = 1f
        resources.updateConfiguration(configuration, resources.displayMetrics)
        return resources
    }

    /**
     * Called on the main thread after a wedding is added: closes the add form and reloads the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun addUnscaleWeddingSuccess(event: AddUnscaleWeddingEvent) {
        // Closes the form before the reload so the list is shown again at page 1.
        hideShowAddFragment(true)
        currentPage = 1
        requestWeddingInfo()
    }
}
