/*
 * Shows six fixed question categories in a vertical list. Tapping a row logs that row's analytics
 * key and opens the question list route, passing the category's type as a string. The category
 * list is built when the activity is constructed. The adapter is created lazily when initView
 * first assigns it, and it is filled from that list at creation. A screen-view event is logged at
 * the end of setup.
 */
package com.ralrofen.user.activity

import com.alibaba.android.arouter.facade.annotation.Route
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralrofen.common.analysis.AnalysisHelper
import com.ralrofen.common.router.go
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.user.R
import com.ralrofen.user.adapter.QuestionCategoriesAdapter
import com.ralrofen.user.entity.QuestionCategoriesEvent

@Route(path = "/user/question_categories")
class QuestionCategoriesActivity : BaseActivity() {

    private val recyclerCategories: RecyclerView by bind(R.id.recycler_categories)
    /**
     * The number in each entry is the category type later sent as categories_id, so Intimacy opens
     * the question list with "3".
     */
    var categoriesList = mutableListOf(
        QuestionCategoriesEvent(string(R.string.label_dating), 1, R.drawable.fq_categories_icon_dating, "Fun_Questions_Category_Dating_Click"),
        QuestionCategoriesEvent(string(R.string.label_relationships), 2, R.drawable.fq_categories_icon_relationships, "Fun_Questions_Category_Relationships_Click"),
        QuestionCategoriesEvent(string(R.string.label_intimacy), 3, R.drawable.fq_categories_icon_intimacy, "Fun_Questions_Category_Intimacy_Click"),
        QuestionCategoriesEvent(string(R.string.label_lifestyle), 4, R.drawable.fq_categories_icon_lifestyle, "Fun_Questions_Category_Lifestyle_Click"),
        QuestionCategoriesEvent(string(R.string.label_preferences), 5, R.drawable.fq_categories_icon_preferences, "Fun_Questions_Category_Preferences_Click"),
        QuestionCategoriesEvent(string(R.string.label_random), 6, R.drawable.fq_categories_icon_random, "Fun_Questions_Category_Random_Click"),
    )
    override fun getLayoutId() = R.layout.activity_question_categories

    /**
     * Lazy, so the adapter and its click handler are created on first access in initView, after
     * categoriesList has been initialised.
     */
    private val questionCategoriesAdapter by lazy {
        QuestionCategoriesAdapter().apply {
            setList(categoriesList)
            setOnItemClickListener { _, _, position ->
                AnalysisHelper.logEvent(data[position].flurryKey)
                go("/user/question_list") {
                    // The route receives the id as a string extra, so tapping position 0 (Dating,
                    // type 1) sends "1".
                    withString("categories_id", data[position].type.toString())
                }
            }
        }
    }

    override fun initView() {
        toolbar.left(com.ralrofen.common.R.drawable.icon_back).click {
            finish()
        }
        toolbar.center(getString(R.string.question_categories))

        recyclerCategories.run {
            adapter = questionCategoriesAdapter
            layoutManager = LinearLayoutManager(this@QuestionCategoriesActivity)
        }
        AnalysisHelper.logEvent("Fun_Questions_Category_View")
    }
}
