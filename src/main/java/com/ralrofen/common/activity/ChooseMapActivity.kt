/*
 * initView wires up the list and the search box and then shows every place. Each text change runs
 * show, which filters the lazily parsed places and, when the caller sent a position, orders them
 * by squared distance. A tap on a row runs choose, which sets the result and closes the screen.
 * The caller's position is read from the intent again on each search rather than kept in a field.
 */
package com.ralrofen.common.activity

import android.app.Activity
import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Route
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.R
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.utils.json.JsonUtil
import java.util.Locale

/**
 * Picks a place for the search filters' "current location". No map SDK is served, so this is a
 * searchable list of places with their coordinates (string-array choose_map_places, "name|lat|lng").
 * The caller may pass its current position as JSON under RESULT_CURRENT_LOCATION_STR; the nearest
 * place is then listed first. The pick is answered as RESULT_LATITUDE_KEY, RESULT_LONGITUDE_KEY,
 * RESULT_LOCATION_STR and, as JSON {latitude, longitude, address}, RESULT_CURRENT_LOCATION_STR.
 */
@Route(path = "/common/chooseMap")
class ChooseMapActivity : BaseActivity() {

    data class Place(val name: String, val latitude: Double, val longitude: Double)

    private val etSearch: EditText by bind(R.id.etSearchPlace)
    private val rvPlaces: RecyclerView by bind(R.id.rvPlaces)

    /**
     * Parsed once, on first use. A line whose second or third field is missing or not a number is
     * dropped, parts[0] is the name, and any further fields are ignored: "A|1.5|2" gives
     * Place("A", 1.5, 2.0), while "B|x|2" is skipped.
     */
    private val places by lazy {
        resources.getStringArray(R.array.choose_map_places).mapNotNull { line ->
            val parts = line.split('|')
            val lat = parts.getOrNull(1)?.toDoubleOrNull()
            val lng = parts.getOrNull(2)?.toDoubleOrNull()
            if (lat == null || lng == null) null else Place(parts[0], lat, lng)
        }
    }

    private val adapter = object : BaseQuickAdapter<Place, BaseViewHolder>(R.layout.item_choose_map_place) {
        override fun convert(holder: BaseViewHolder, item: Place) {
            holder.setText(R.id.tvPlaceName, item.name)
            // Locale.US keeps the decimal point a dot whatever the device language, with four
            // decimals.
            holder.setText(R.id.tvPlaceCoordinates, String.format(Locale.US, "%.4f, %.4f", item.latitude, item.longitude))
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_choose_map

    override fun initView() {
        toolbar.center(getString(R.string.choose_map_title))
        rvPlaces.layoutManager = LinearLayoutManager(this)
        rvPlaces.adapter = adapter
        // The position refers to the list that show set last, so the place returned is the one
        // tapped in the filtered and sorted order.
        adapter.setOnItemClickListener { _, _, position -> choose(adapter.getItem(position)) }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Every edit filters the full list again, not the list already shown.
            override fun afterTextChanged(s: Editable?) = show(s?.toString().orEmpty())
        })
        show("")
    }

    /** Places whose name contains the query, nearest to the caller's position first. */
    private fun show(query: String) {
        val current = currentPosition()
        // The query is trimmed and compared without case, so a blank query lists every place.
        val matched = places.filter { it.name.contains(query.trim(), ignoreCase = true) }
        // sortedBy is stable, so places at equal distance keep the order of the string array.
        adapter.setList(if (current == null) matched else matched.sortedBy { distance2(it, current) })
    }

    private fun currentPosition(): Pair<Double, Double>? {
        val json = intent.getStringExtra("RESULT_CURRENT_LOCATION_STR") ?: return null
        val map = runCatching { JsonUtil.fromJson(json, Map::class.java) }.getOrNull() ?: return null
        val lat = (map["latitude"] as? Number)?.toDouble() ?: return null
        val lng = (map["longitude"] as? Number)?.toDouble() ?: return null
        // A position of exactly 0, 0 counts as no position, and the list keeps the array order.
        return if (lat == 0.0 && lng == 0.0) null else lat to lng
    }

    /**
     * Squared difference in degrees, with no square root or earth curvature, used only to rank
     * places. For p at (1, 2) and to at (0, 0) it gives 1 * 1 + 2 * 2 = 5.
     */
    private fun distance2(p: Place, to: Pair<Double, Double>): Double {
        val dLat = p.latitude - to.first
        val dLng = p.longitude - to.second
        return dLat * dLat + dLng * dLng
    }

    private fun choose(place: Place) {
        val data = Intent()
            .putExtra("RESULT_LATITUDE_KEY", place.latitude)
            .putExtra("RESULT_LONGITUDE_KEY", place.longitude)
            .putExtra("RESULT_LOCATION_STR", place.name)
            .putExtra(
                "RESULT_CURRENT_LOCATION_STR",
                JsonUtil.toJson(mapOf("latitude" to place.latitude, "longitude" to place.longitude, "address" to place.name))
            )
        // The same place goes back in four extras. The JSON form has the latitude and longitude
        // keys that currentPosition reads, so a caller can pass it back in on a later call.
        setResult(Activity.RESULT_OK, data)
        finish()
    }
}
