/*
 * Shows the cached blog tags as a wrapping list and reports the tapped tag back through an event
 * bus. Tags are read from shared preferences in initBeforeSetContent, and initView hands the same
 * list to the adapter. A tap stores the tag's id and closes the screen through doBack. The back
 * button uses the same path, so a preselected id passed in the intent is posted again even when
 * nothing is tapped.
 */
package com.ralrofen.blog.ui.add

import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.gson.reflect.TypeToken
import com.ralrofen.blog.R
import com.ralrofen.blog.event.ChooseBlogTagEvent
import com.ralrofen.common.data.entity.TagEntity
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.utils.EventBusHelper
import com.ralrofen.libs.utils.json.JsonUtil

class BlogLabelActivity : BaseActivity() {
    private val rvLabelList: RecyclerView by bind(R.id.rvLabelList)
    /**
     * Filled from the cached JSON. It stays empty when the cache string is empty or parsing
     * returns null.
     */
    private val blogTagList = mutableListOf<TagEntity>()

    /**
     * Empty means no tag is chosen, and doBack posts an event only when this is non-empty.
     */
    private var currentChooseLabelId: String = ""
    private lateinit var blogTagAdapter: BlogTagAdapter
    override fun getLayoutId() = R.layout.activity_blog_labels

    override fun initBeforeSetContent() {
        val tagId: String? = intent.getStringExtra("current_select_tag_key")
        if (!tagId.isNullOrEmpty()) {
            currentChooseLabelId = tagId
        }
        val tagStr = SharedPreferenceUtil.get("key_blog_tag_list", "")
        if (tagStr.isNotEmpty()) {
            val tagList = JsonUtil.fromJson<MutableList<TagEntity>>(
                tagStr,
                object : TypeToken<MutableList<TagEntity>>() {}.type
            ) ?: mutableListOf()
            if (tagList.isNotEmpty()) {
                blogTagList.addAll(tagList)
            }
        }
    }

    override fun initView() {
        initToolBar()
        initRecyclerView()
    }

    private fun initRecyclerView() {
        blogTagAdapter = BlogTagAdapter().apply {
            setNewInstance(blogTagList)
            addChildClickViewIds(R.id.tvLabel)
            setOnItemChildClickListener { _, view, position ->
                when (view.id) {
                    R.id.tvLabel -> {
                        // position indexes blogTagList directly, which is the list the adapter was
                        // given.
                        currentChooseLabelId = blogTagList[position].id
                        doBack()
                    }
                }
            }
        }

        // A row-direction flexbox lets tags wrap onto new lines, aligned to the start.
        val manager = FlexboxLayoutManager(this)
        manager.flexDirection = FlexDirection.ROW
        manager.justifyContent = JustifyContent.FLEX_START
        rvLabelList.layoutManager = manager
        rvLabelList.adapter = blogTagAdapter
    }

    private fun initToolBar() {
        toolbar.run {
            left(com.ralrofen.common.R.drawable.icon_back).click {
                doBack()
            }

            center(
                string(com.ralrofen.common.R.string.label_blog_add_tag_title),
                com.ralrofen.common.R.color.text_theme
            )
        }
    }

    private fun doBack() {
        if (currentChooseLabelId.isNotEmpty()) {
            EventBusHelper.post(ChooseBlogTagEvent(currentChooseLabelId))
        }
        finish()
    }
}
