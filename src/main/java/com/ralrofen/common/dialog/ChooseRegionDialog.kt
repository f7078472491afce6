/*
 * Builds a BottomSheetDialog from code: a title picked by type, a ProgressBar and a fixed-height
 * RecyclerView fed by a BaseQuickAdapter. init ends by calling load, so data is requested as soon
 * as the dialog is constructed, before show(). Each load path ends in show, which hides the
 * spinner and replaces the list, or in failed, which hides the spinner and shows a toast. A tap
 * runs pick, which writes into the caller's own location object, passes that same object to
 * iCallBack and then dismisses. The caller's instance is therefore already changed whatever the
 * callback does.
 */
package com.ralrofen.common.dialog

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ralrofen.common.R
import com.ralrofen.common.data.entity.LocationEntity
import com.ralrofen.common.db.LocationDatabase
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.extend.dp2Px
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Picks one level of a place: type 0 a country (server list), 1 a state of location's country
 * (local LocationDatabase), 2 a city of location's state (server list). iCallBack gets the
 * location given, with the picked level filled in (country: countryId, country, countAbbr,
 * countCode; state: stateId, state, stateAbbr; city: cityId, city) and the levels below cleared.
 * disableCountry: the country can't be changed (type 0 shows only location's country);
 * limitCountry: the same, for builds limited to one country.
 */
class ChooseRegionDialog(
    context: Context,
    private val type: Int,
    private val location: LocationEntity,
    private val disableCountry: Boolean = false,
    private val iCallBack: (LocationEntity) -> Unit,
    private val limitCountry: Boolean = false,
    /** Unused here: the state list is always offered. */
    @Suppress("UNUSED_PARAMETER") disableState: Boolean = false,
    /** Told when the chosen state has no cities. */
    private val checkInitCallback: (() -> Unit)? = null
) : BottomSheetDialog(context) {

    /**
     * Backing list handed to adapter.setList; show clears and refills it on every load.
     */
    private val items = mutableListOf<LocationEntity>()
    private val progress = ProgressBar(context)
    /**
     * One row layout serves all three levels, because nameOf picks which field of the entity is
     * shown.
     */
    private val adapter = object : BaseQuickAdapter<LocationEntity, BaseViewHolder>(R.layout.item_choose_region) {
        override fun convert(holder: BaseViewHolder, item: LocationEntity) {
            holder.setText(R.id.tvRegionName, nameOf(item))
        }
    }

    init {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 12.dp2Px(), 0, 12.dp2Px())
        }
        root.addView(TextView(context).apply {
            text = string(
                when (type) {
                    0 -> R.string.choose_region_country
                    1 -> R.string.choose_region_state
                    else -> R.string.choose_region_city
                }
            )
            textSize = 17f
            setPadding(16.dp2Px(), 0, 16.dp2Px(), 8.dp2Px())
        })
        // The ProgressBar is visible from the start and stays so until show or failed hides it.
        root.addView(progress, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The fixed 360dp height keeps the sheet the same size whether the list is empty, loading
        // or long.
        root.addView(RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ChooseRegionDialog.adapter
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 360.dp2Px()))
        setContentView(root)
        // Order matters: pick writes the choice into location first, so iCallBack receives the
        // updated object, and only then does the sheet close.
        adapter.setOnItemClickListener { _, _, position ->
            pick(adapter.getItem(position))
            iCallBack(location)
            dismiss()
        }
        load()
    }

    /**
     * Type 0 shows country, 1 shows state and any other value shows city, the same split as the
     * title and load use.
     */
    private fun nameOf(item: LocationEntity) = when (type) {
        0 -> item.country
        1 -> item.state
        else -> item.city
    }

    /** The choice goes into the [location] given, and a new country or state clears what lay below it. */
    private fun pick(item: LocationEntity) {
        // Example for type 0: the country fields are copied and the state fields blanked here,
        // then the type <= 1 block blanks city and cityId. For type 1, only state fields are
        // written and the city is blanked. For type 2, only city and cityId change, and the upper
        // levels stay as they were.
        if (type == 0) {
            location.country = item.country; location.countryId = item.countryId
            location.countAbbr = item.countAbbr; location.countCode = item.countCode
            location.state = ""; location.stateId = ""; location.stateAbbr = ""
        }
        if (type <= 1) {
            if (type == 1) { location.state = item.state; location.stateId = item.stateId; location.stateAbbr = item.stateAbbr }
            location.city = ""; location.cityId = ""
        }
        if (type == 2) { location.city = item.city; location.cityId = item.cityId }
    }

    /**
     * Replaces the whole list instead of appending, so a later call never duplicates rows.
     */
    private fun show(list: List<LocationEntity>) {
        progress.visible(false)
        items.clear()
        items.addAll(list)
        adapter.setList(items)
    }

    private fun load() {
        when (type) {
            // With the country locked, the only row is a copy of location. Picking it rewrites the
            // same country, but it still clears state and city through pick. copy() keeps the row
            // a separate object from location, which pick writes into.
            0 -> if (disableCountry || limitCountry) {
                show(listOf(location.copy()))
            } else {
                // The server country list is mapped to entities that carry only the four country
                // fields. HttpResultSubscriber sends success to show and errors to failed.
                ApiService.api.getCountryList().compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(onSuccess = { list ->
                    show(list.map { LocationEntity(countryId = it.countryId, country = it.country, countAbbr = it.countAbbr, countCode = it.countCode) })
                }, onError = { failed() }))
            }
            // States come from the local database by location.countryId. The query runs on the IO
            // dispatcher and the result is handed to the main dispatcher, because show touches
            // views.
            1 -> CoroutineScope(Dispatchers.IO).launch {
                val states = LocationDatabase.getInstance().locationDao().getStateListByCountryId(location.countryId)
                withContext(Dispatchers.Main) {
                    show(states.map { LocationEntity(countryId = location.countryId, stateId = it.id, state = it.name, stateAbbr = it.abbr) })
                }
            }
            else -> ApiService.api.getCityList(location.stateId).compose(RxUtil.ioMain()).subscribe(HttpResultSubscriber(onSuccess = { list ->
                if (list.isEmpty()) checkInitCallback?.invoke()
                show(list.map { LocationEntity(countryId = location.countryId, stateId = location.stateId, cityId = it.cityId, city = it.cityName) })
            }, onError = { failed() }))
        }
    }

    /**
     * The list keeps what it had (empty on a first load) and the sheet stays open.
     */
    private fun failed() {
        progress.visible(false)
        ToastUtils.textToast(string(R.string.network_failed_title))
    }
}
