/*
 * Lists the work entries returned by getVitaeInfo for the user id in the arguments, or for the
 * caller when that id is empty. onViewCreated wires the list and the empty text. Only for one's
 * own list outside preview does it enable the add button and row taps, which open the career
 * editor without or with the tapped entry. Every onResume reloads the list, so editor changes show
 * on return, and the loading view moves to the content or to an error view with retry.
 */
package com.ralrofen.module_center.mycareer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralrofen.common.data.entity.VitaeWorkEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.visible
import com.ralrofen.module_center.R

/**
 * The career stories of "profile_user_id" (the caller's own when empty). Own stories open in the
 * editor and can be added to; "Preview" (or another user's list) only shows them.
 */
class MyCareerStoriesFragment : Fragment() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var dataLoading: DataLoadingView
    private val adapter = object : BaseQuickAdapter<VitaeWorkEntity, BaseViewHolder>(R.layout.item_my_career_story) {
        override fun convert(holder: BaseViewHolder, item: VitaeWorkEntity) {
            holder.setText(R.id.tv_career_job, item.jobName.orEmpty())
            holder.setText(R.id.tv_career_company, item.companyName.orEmpty())
            // take(7) keeps the first seven characters of each date, so a date written 2019-03-15
            // shows as 2019-03, and a null date leaves that side of the dash empty.
            holder.setText(R.id.tv_career_time, "${item.jobStartDate.orEmpty().take(7)} - ${item.jobEndDate.orEmpty().take(7)}")
            holder.setText(R.id.tv_career_description, item.jobDescription.orEmpty())
        }
    }

    private val userId get() = arguments?.getString("profile_user_id").orEmpty()
    /**
     * An empty id, or one equal to the signed-in user's id, counts as the caller's own list; with
     * nobody signed in, only the empty id does.
     */
    private val isMine get() = userId.isEmpty() || userId == UserManager.getInstance().user?.userId

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_my_career_stories, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recyclerView = view.findViewById(R.id.rv_career_stories)
        dataLoading = view.findViewById(R.id.dataLoading)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        adapter.setEmptyView(TextView(requireContext()).apply { setText(R.string.label_no_career_stories); setPadding(48, 48, 48, 48) })
        // A missing Preview flag counts as false, so only an explicit true turns editing off.
        val editable = isMine && arguments?.getBoolean("Preview") != true
        view.findViewById<TextView>(R.id.tv_add_career_story).apply {
            visible(editable)
            click { go("/tabAppCenter/edit_my_career_stories") }
        }
        if (editable) {
            adapter.setOnItemClickListener { _, _, position ->
                go("/tabAppCenter/edit_my_career_stories") { withSerializable("career_item_model", adapter.data[position]) }
            }
        }
        dataLoading.showLoading()
    }

    override fun onResume() {
        super.onResume()
        request()
    }

    private fun request() {
        // An empty id is sent as null rather than as an empty string.
        ApiService.api.getVitaeInfo(userId.ifEmpty { null })
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(this, {
                adapter.setList(it)
            }, {
                dataLoading.showErrorView { request() }
            }, {
                // If completion follows a failure, this check keeps the retry screen up instead of
                // switching to content.
                if (dataLoading.currentState != "type_error") dataLoading.showContentView()
            }))
    }

    fun goToTop() {
        // goToTop may run before onViewCreated, and the isInitialized check then makes it do
        // nothing.
        if (::recyclerView.isInitialized) recyclerView.scrollToPosition(0)
    }
}
