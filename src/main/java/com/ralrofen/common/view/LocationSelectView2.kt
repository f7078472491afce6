/*
 * Shows country, state and city picker rows that are tied to one mutable LocationEntity, and keeps
 * the three rows in step as the user picks. setLocation fills the rows and sets each row's click
 * to open ChooseRegionDialog at level 0, 1 or 2. A pick writes into the entity, clears the levels
 * below it and refreshes the picked row. Picking a country then fills in the first state from the
 * local database, and a state then fetches cities from the network and takes the first by name.
 * The change callback fires once this chain reaches a city or finds no state.
 */
package com.ralrofen.common.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.ralrofen.common.R
import com.ralrofen.common.data.config.TypeLocationEntity
import com.ralrofen.common.data.entity.CityEntity
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.db.LocationDatabase
import com.ralrofen.common.dialog.ChooseRegionDialog
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.common.widget.ProfileChooseItemView
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.gone
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.UIHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LocationSelectView2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val pcCountry: ProfileChooseItemView by bind(R.id.pc_country)
    private val pcState: ProfileChooseItemView by bind(R.id.pc_state)
    private val pcCity: ProfileChooseItemView by bind(R.id.pc_city)

    /**
     * Starts as an empty entity and is edited in place. setLocation replaces it with the caller's
     * object, so later picks change the caller's instance.
     */
    private var location = LocationEntity()
    private var changeCallback: ((LocationEntity) -> Unit)? = null

    private val locationDao by lazy { LocationDatabase.getInstance().locationDao() }

    init {
        UIHelper.inflate(context, R.layout.layout_location_select_2, this)
    }

    /**
     * A null argument keeps the current entity but still redraws the rows and sets the click
     * handlers again.
     */
    fun setLocation(location: LocationEntity?) {
        if (location != null) {
            this.location = location
        }
        initLocation()
    }

    fun setChangeLocationCallback(changeCallback: (location: LocationEntity) -> Unit) {
        this.changeCallback = changeCallback
    }

    private fun initLocation() {
        val countryStr = this.location.country
        // An empty value or "N/A" counts as no value. For country the row keeps its existing
        // content and visibility, while the state and city rows are hidden.
        if (countryStr.isNotEmpty() && countryStr != "N/A"){
            pcCountry.setContent(countryStr)
        }
        val stateStr = this.location.state
        if (stateStr.isNotEmpty() && stateStr != "N/A"){
            pcState.setContent(stateStr)
        }else {
            pcState.visible(false)
        }
        val cityStr = this.location.city
        if (cityStr.isNotEmpty() && cityStr != "N/A"){
            pcCity.setContent(cityStr)
        } else {
            pcCity.visible(false)
        }

        pcCountry.click {
            showChooseLocationDialog(0)
        }
        pcState.click {
            showChooseLocationDialog(1)
        }
        pcCity.click {
            showChooseLocationDialog(2)
        }
    }

    /**
     * type selects the level: 0 is country, 1 is state and 2 is city. limitCountry is true only
     * when the limit_country string resource is non-empty.
     */
    private fun showChooseLocationDialog(type: Int) {
        ChooseRegionDialog(
            context,
            type,
            location,
            false,
            { it ->
                when (type) {
                    0 -> {
                        location.country = it.country
                        location.countryId = it.countryId
                        location.countAbbr = it.countAbbr
                        location.countCode = it.countCode
                        // A new country makes the old state and city invalid, so both are reset to
                        // id "0" and empty text before the new country's first state is filled in.
                        clearState()
                        clearCity()
                        autoFillState(it.countryId)
                    }

                    1 -> {
                        location.state = it.state
                        location.stateId = it.stateId
                        location.stateAbbr = it.stateAbbr
                        clearCity()
                        autoFillCity(it.stateId)
                    }

                    2 -> {
                        location.cityId = it.cityId
                        location.city = it.city
                        // Only a direct city pick notifies right away. Country and state picks
                        // notify at the end of the auto-fill chain.
                        changeCallback?.invoke(location)
                    }
                }
                // Redraws only the row for the picked level. Rows below it are redrawn by the
                // auto-fill steps.
                setUpdateLocationParams(type)
            },
            limitCountry = string(R.string.limit_country).isNotEmpty()
        ).show()
    }

    private fun autoFillState(countryId: String) {
        // Runs the database query off the main thread, then switches back to Main to update the
        // rows and start the next step.
        CoroutineScope(Dispatchers.IO).launch {
            val mLocationList = locationDao.getStateListByCountryId(countryId)
              .filter {
                  // These four state ids are dropped from the list, so they are never chosen as
                  // the default state here.
                  it.id != "4010" && it.id != "4163" && it.id != "4175" && it.id != "4208"
              }.map{
                  TypeLocationEntity(id = it.id.toLong(),name = it.name,abbr = it.abbr)
              }
            if (mLocationList.isEmpty()) {
                clearState()
                clearCity()
            } else {
                // The first remaining row, in the order the query returns, becomes the default
                // state. Its Long id is turned back into a string.
                location.stateId = "${mLocationList[0].id}"
                location.state = mLocationList[0].name
                location.stateAbbr = mLocationList[0].abbr
                clearCity()
            }
            withContext(Dispatchers.Main) {
                setUpdateLocationParams(1)
                // If a state was found, the city fetch continues and fires the callback itself. If
                // none was found, the callback fires here with state and city cleared.
                if (mLocationList.isNotEmpty()) {
                    autoFillCity(location.stateId)
                } else {
                    changeCallback?.invoke(location)
                }
            }
        }
    }

    /**
     * 自动选择城市的完成回调
     */
    private fun setCityUpdateParams(cityPair: Pair<String, String>?) {

        // An empty city list leaves cityId "0" and an empty name, the same values clearCity
        // writes.
        if (cityPair == null) {
            pcCity.visible(false)
            location.cityId = "0"
            location.city = ""
        } else {
            pcCity.visible(true)
            location.cityId = cityPair.first
            location.city = cityPair.second
        }

        setUpdateLocationParams(2)
        // Fires after every successful city fetch, even when no city was found.
        changeCallback?.invoke(location)
    }

    /**
     * Shows the city row as loading and disabled while the request runs. The onComplete handler
     * turns both back.
     */
    private fun autoFillCity(stateId: String) {
        pcCity.visible()
        pcCity.setIsLoading(true)
        pcCity.isEnabled = false
        ApiService.api.getCityList(stateId).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber<List<CityEntity>>(onSuccess = { t: List<CityEntity> ->
                val cityPair = if (t.isEmpty()) {
                    null
                } else {
                    // The city that sorts first by name becomes the default. For example, given
                    // Zell and Aron, Aron is chosen.
                    val sortedList = t.sortedBy { it.cityName }
                    Pair(sortedList[0].cityId, sortedList[0].cityName)
                }
                setCityUpdateParams(cityPair)
            }, onError = {
                ToastUtils.textToast(string(R.string.network_failed_title))
            }, onComplete = {
                pcCity.setIsLoading(false)
                pcCity.isEnabled = true
            })
            )
    }

    /**
     * Uses the same empty markers as an unset location: id "0" and empty name and abbreviation. It
     * also removes the row from the layout.
     */
    private fun clearState() {
        location.stateId = "0"
        location.state = ""
        location.stateAbbr = ""
        pcState.gone()
    }

    private fun clearCity() {
        location.cityId = "0"
        location.city = ""
        pcCity.gone()
    }

    private fun setUpdateLocationParams(type: Int) {
        when (type) {
            0 -> {
                // Each row is shown only when its text is non-empty, so a cleared level stays
                // hidden.
                pcCountry.visible(location.country.isNotEmpty())
                pcCountry.setContent(location.country)
            }

            1 -> {
                pcState.visible(location.state.isNotEmpty())
                pcState.setContent(location.state)
            }

            2 -> {
                pcCity.visible(location.city.isNotEmpty())
                pcCity.setContent(location.city)
            }
        }
    }


}
