/*
 * Loads the extended search results page by page from the filter saved in SearchFilterManager,
 * adding marker rows when results are empty or few. httpRequest is the entry point: on page 1 with
 * the current-location mode it may fall back to region search or first fetch coordinates, and
 * every path ends in extHttpRequest. extHttpRequest stores pageNum, builds the parameter map from
 * a copy of the filter, and sends the request. Its success handler clears dataList on page 1 and
 * appends the -14 or -15 marker plus the returned extends before passing the rows to the base
 * class.
 */
package com.ralrofen.discover.fragment

import com.ralrofen.common.R
import com.ralrofen.common.data.BrowseLocationType
import com.ralrofen.common.data.SearchFilterManager
import com.ralrofen.common.data.entity.ListUserEntity
import com.ralrofen.common.manager.CustomLocationManager
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.result.HttpResult
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.discover.net.DiscoverApiService
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.boolean

import io.reactivex.Flowable

class ExtSearchFragment:BigSearchFragment() {

    override fun createRequest(): Flowable<HttpResult<List<ListUserEntity>>> {
        // This class sends its requests through httpRequest and extHttpRequest, so this override
        // supplies a stream that emits nothing.
        return Flowable.empty()
    }

    override fun httpRequest(pageNum: Int) {
        val searchFilterEntity = SearchFilterManager.getInstance().searchFilterEntity
        // The location check runs only when the first page loads in current-location mode; later
        // pages and other modes go straight to the request.
        if(pageNum == 1 && searchFilterEntity.locationType == BrowseLocationType.CURRENT_LOCATION){
            val activity = activity as BaseActivity
            val locationManager = CustomLocationManager(activity)
            // Without location access the search switches to region mode, and the change is saved
            // back so later pages and later searches use it too.
            if(!locationManager.canLocation()){
                searchFilterEntity.locationType = BrowseLocationType.REGION
                // Region fields are taken from the logged-in user only when no country is set; if
                // there is no user they stay empty.
                if(searchFilterEntity.countryId.isEmpty()){
                    val user = UserManager.getInstance().getUser()
                    user?.let {
                        searchFilterEntity.countryId = it.location.countryId
                        searchFilterEntity.stateId = it.location.stateId
                        searchFilterEntity.cityId = it.location.cityId
                    }
                }
                SearchFilterManager.getInstance().searchFilterEntity = searchFilterEntity
                extHttpRequest(pageNum)
            }else{
                if(searchFilterEntity.locationType == BrowseLocationType.CURRENT_LOCATION
                    && searchFilterEntity.latitude == 0.0){
                    // 当搜索方式为currentLocation时，如果有定位权限，Setting中没有保存经纬度，则在这里获取并保存，用于提交搜索请求
                    locationManager.updateLocation({ locationListEntity ->
                        locationListEntity?.run {
                            // 保存lat、lon
                            searchFilterEntity.apply {
                                latitude = lat
                                longitude = lon
                                SearchFilterManager.getInstance().searchFilterEntity = this
                            }
                        }
                        // The request runs after the location callback whether or not a location
                        // came back, so a null result sends the search with latitude still 0.0.
                        extHttpRequest(pageNum)
                    })
                }else{
                    extHttpRequest(pageNum)
                }
            }
        }else{
            extHttpRequest(pageNum)
        }
    }

    /**
     * 使用该方法获取请求参数map，参数来自SearchFilterManager中保存的搜索条件的副本
     * */
    private fun createRequestMap(): Map<String, @JvmSuppressWildcards Any> {
        // Clearing fields below changes only this copy, so the saved filter keeps its region and
        // coordinates when the user switches mode.
        val searchFilterEntity = SearchFilterManager.getInstance().searchFilterEntity.copy()
        // Each mode blanks the fields the other modes use: ANYWHERE clears region and coordinates,
        // CURRENT_LOCATION clears only region, and REGION clears only coordinates.
        when(searchFilterEntity.locationType){
            BrowseLocationType.ANYWHERE -> {
                searchFilterEntity.apply {
                    country = ""
                    countryId = ""
                    state = ""
                    stateId = ""
                    city = ""
                    cityId = ""
                    longitude = 0.0
                    latitude = 0.0
                }
            }
            BrowseLocationType.CURRENT_LOCATION -> {
                searchFilterEntity.apply {
                    country = ""
                    countryId = ""
                    state = ""
                    stateId = ""
                    city = ""
                    cityId = ""
                }

            }
            BrowseLocationType.REGION -> {
                searchFilterEntity.longitude = 0.0
                searchFilterEntity.latitude = 0.0
            }
        }
        // 获取填充好的数据
        val map = searchFilterEntity.getMap()
        // 在此填充page
        map["page"] = pageNum.toString()

        map["find[photo]"] = "1"
        // Income 0 means the income filter is not sent; for example, income 10 gives "gte:10" and
        // income 25 gives "range:25,32".
        if(boolean(R.bool.is_filter_income_showing)
            && searchFilterEntity.income != 0L){
            if(searchFilterEntity.income < 23L){
                // 小于23时使用gte，否则使用range
                map["find[income]"] = "gte:${searchFilterEntity.income}"
            }else{
                map["find[income]"] = "range:${searchFilterEntity.income},32"
            }
        }
        // pageNum here is the field that extHttpRequest sets just before this map is built.
        if(pageNum == 1){   // 只有在第一页时才设置refresh=1
            map["refresh"] = "1"
        }
        return map
    }

    private fun extHttpRequest(pageNum:Int){
        // This must be set before createRequestMap runs, because that method reads the field to
        // fill the page parameters.
        this.pageNum = pageNum
        DiscoverApiService.api.extSearch(createRequestMap())
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this,
                onSuccess = {
                    setCanRefreshOrLoadMore(true)
                    // 开始加入特殊用户，-15小列表提示，-14无结果提示
                    val newData = mutableListOf<ListUserEntity>()
                    if(pageNum == 1){
                        // 第一页开始清除
                        dataList.clear()
                    }
                    if(it.list.isEmpty() && pageNum == 1){
                        if(!dataList.contains(extEmpty)){
                            // An empty first page shows only the empty marker followed by the
                            // returned extends users.
                            newData.add(extEmpty)
                            newData.addAll(it.extends)
                        }
                    }else{
                        newData.addAll(it.list)
                        // 如果list为空并且pageNum > 1，或者返回的user数量小于30，则认定为小列表
                        if((newData.isEmpty() && pageNum > 1) || it.list.size < 30){
                            // Each marker is added at most once across pages, and never after the
                            // empty marker; clearing on page 1 lets them appear again after a
                            // refresh.
                            if(!dataList.contains(extLittle) && !dataList.contains(extEmpty)){
                                newData.add(extLittle)
                                newData.addAll(it.extends)
                            }
                        }
                    }

                    onSuccess(newData, pageNum)
                },
                onFailed = {
                    setCanRefreshOrLoadMore(true)
                    onFailed(pageNum)
                },
                onRequestFinish = {
                    onRequestFinish()
                }
            ))
    }

    override fun processDataBeforeAddInAdapter(it: List<ListUserEntity>): List<ListUserEntity> {
        // 移除-2与-7类型的特殊用户
        return super.processDataBeforeAddInAdapter(it).toMutableList().apply {
            // These two ids are removed after the base class has processed the list, just before
            // the rows reach the adapter.
            removeAll { listUser -> listUser.userId == "-2" || listUser.userId == "-7" }
        }
    }

    /**
     * The same instances are reused on every page, so dataList.contains can tell whether a marker
     * is already shown.
     */
    private val extLittle = ListUserEntity(userId = "-15")
    private val extEmpty = ListUserEntity(userId = "-14")
}
