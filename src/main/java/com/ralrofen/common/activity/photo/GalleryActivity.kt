/*
 * Builds a three-column grid from the device media store, followed by a trailing folder cell that
 * opens the system picker. The current selection lives in adapter.selects and drives the Done
 * label. The types map remembers each path's media type so onPicked can rebuild AssetEntity
 * objects. Subclasses override maxSelected and onPicked to change the limit and where the picks
 * go.
 */
package com.ralrofen.common.activity.photo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.arouter.facade.annotation.Route
import com.ralrofen.common.R
import com.ralrofen.common.activity.photo.adapter.GalleryAdapter
import com.ralrofen.common.picker.PickerConfigManager
import com.ralrofen.common.widget.gallery.GalleryModel
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.gallery.entity.AssetEntity

/**
 * Picks up to max_selected_size images (and videos when select_type holds 2) from the device's
 * media store, or one more from any folder through the system picker (the last cell). Done hands
 * the picks back as "selected_assets" (result and PickerConfigManager's choose callback).
 */
@Route(path = "/common/gallery")
open class GalleryActivity : BaseActivity() {
    private val tvTitle: TextView by bind(R.id.tv_gallery_title)
    private val tvDone: TextView by bind(R.id.tv_gallery_done)
    private val rvGallery: RecyclerView by bind(R.id.rv_gallery)
    protected lateinit var adapter: GalleryAdapter
    /**
     * Maps a path to its AssetEntity type. It is filled from preselected assets and from each
     * media query, and read in onPicked, where unknown paths count as images.
     */
    private val types = HashMap<String, Int>()

    override fun getLayoutId(): Int = R.layout.activity_gallery

    /**
     * The first positive value of max_selected_size or max_count wins; otherwise max_select_count
     * (default 1) is used, floored at 1. For example, no extras gives 1, and max_count = 5 gives
     * 5.
     */
    protected open fun maxSelected(): Int = intent.getIntExtra("max_selected_size", 0).takeIf { it > 0 }
        ?: intent.getIntExtra("max_count", 0).takeIf { it > 0 }
        ?: intent.getIntExtra("max_select_count", 1).coerceAtLeast(1)

    override fun initView() {
        adapter = GalleryAdapter(maxSelected())
        findViewById<android.view.View>(R.id.iv_gallery_back).click { finish() }
        tvTitle.setText(R.string.label_gallery)
        rvGallery.layoutManager = GridLayoutManager(this, 3)
        rvGallery.adapter = adapter
        // Assets passed in by the caller are marked as selected before the grid loads. Selection
        // is matched by path.
        intent.getParcelableArrayListExtra<AssetEntity>("selected_assets")?.forEach {
            types[it.path] = it.type
            adapter.selects.add(GalleryModel(path = it.path, truePath = it.path))
        }
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            // Type 2 is the folder cell appended in setList below. Tapping it opens the system
            // content picker for images instead of toggling a selection.
            if (item.type == 2) {
                startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_FOLDER)
                return@setOnItemClickListener
            }
            // Tapping a selected item removes it. Otherwise the item is added only while the count
            // is below the limit, so taps at the limit are ignored.
            val selected = adapter.selects.firstOrNull { it.path == item.path }
            if (selected != null) adapter.selects.remove(selected)
            else if (adapter.selects.size < maxSelected()) adapter.selects.add(item)
            adapter.notifyDataSetChanged()
            updateDone()
        }
        tvDone.click { if (adapter.selects.isNotEmpty()) onPicked(adapter.selects.toList()) }
        // The media store queries run synchronously here, on the main thread, before the grid
        // first shows.
        adapter.setList(loadMedia() + GalleryModel(type = 2))
        updateDone()
    }

    private fun updateDone() {
        tvDone.isEnabled = adapter.selects.isNotEmpty()
        // For example, three picks show the done label followed by " (3)". With no picks the label
        // is plain and disabled.
        tvDone.text = getString(R.string.label_done) + if (adapter.selects.isEmpty()) "" else " (${adapter.selects.size})"
    }

    /** The device's images (and videos, when asked for), newest first. */
    private fun loadMedia(): List<GalleryModel> {
        // If select_type is not given, only images are listed.
        val selectTypes = intent.getIntegerArrayListExtra("select_type") ?: arrayListOf(AssetEntity.TYPE_IMAGE)
        val media = mutableListOf<Pair<Long, GalleryModel>>()
        if (AssetEntity.TYPE_IMAGE in selectTypes) media += query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, AssetEntity.TYPE_IMAGE)
        if (AssetEntity.TYPE_VIDEO in selectTypes) media += query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, AssetEntity.TYPE_VIDEO)
        // Each query is sorted only within itself, so the merged images and videos are re-sorted
        // by DATE_ADDED, newest first.
        return media.sortedByDescending { it.first }.map { it.second }
    }

    private fun query(uri: Uri, type: Int): List<Pair<Long, GalleryModel>> {
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED)
        val found = mutableListOf<Pair<Long, GalleryModel>>()
        contentResolver.query(uri, columns, null, null, "${MediaStore.MediaColumns.DATE_ADDED} DESC")?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                // When the DATA column is null or empty, the content Uri built from the id is used
                // instead, for example the collection Uri plus "/42".
                val path = c.getString(1)?.takeIf { it.isNotEmpty() } ?: Uri.withAppendedPath(uri, id.toString()).toString()
                types[path] = type
                found += c.getLong(2) to GalleryModel(path = path, truePath = path)
            }
        }
        return found
    }

    /** Hands the picks back and closes. */
    protected open fun onPicked(models: List<GalleryModel>) {
        // truePath is preferred over path. Each entity gets id 0, and paths missing from types are
        // treated as images.
        val assets = ArrayList(models.map { AssetEntity(0L, it.truePath ?: it.path, types[it.path] ?: AssetEntity.TYPE_IMAGE) })
        setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra("selected_assets", assets))
        // The picks go both to the activity result and to the choose callback, if one is set.
        PickerConfigManager.instance.onChooseCallback?.invoke(assets)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker gives no data, so the method returns before the request check.
        val uri = data?.data ?: return
        if (requestCode != REQUEST_FOLDER || resultCode != Activity.RESULT_OK) return
        val picked = GalleryModel(path = uri.toString(), truePath = uri.toString())
        // The folder pick is added after at most maxSelected - 1 earlier picks, keeping the total
        // within the limit. For example, with a limit of 3 and picks A, B, C, the result is B, C
        // plus the new one; with a limit of 1, only the new pick goes back.
        onPicked(adapter.selects.toList().takeLast(maxSelected() - 1) + picked)
    }

    companion object {
        private const val REQUEST_FOLDER = 4301
    }
}
