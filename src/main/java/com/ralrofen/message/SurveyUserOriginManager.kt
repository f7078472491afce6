/*
 * Keeps one shared holder for survey questions and for whether the current user has joined the
 * survey. init first loads questions from a JSON string in SharedPreferences, calling the API only
 * when nothing is cached, and then asks the server about participation unless the stored flag is
 * already true. A successful question fetch replaces the in-memory list and rewrites the cache, so
 * getSurveyUserOrigin searches whatever list was loaded last.
 */
package com.ralrofen.message

import com.ralrofen.common.data.entity.SourceEntity
import com.ralrofen.common.data.entity.SurveyUserOriginEntity
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.SharedPreferenceUtil
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.utils.AppUtil
import com.ralrofen.libs.utils.json.JsonUtil

class SurveyUserOriginManager private constructor() {

    companion object {

        val instance: SurveyUserOriginManager by lazy { SurveyUserOriginManager() }

        /**
         * JvmName gives Java callers instanceOf(), because the instance property already produces
         * a getInstance() getter on the JVM.
         */
        @JvmName("instanceOf")
        fun getInstance(): SurveyUserOriginManager = instance
    }

    //当前用户是否已参与问卷
    var currentUserJoinedSurvey: Boolean = false
        get() = SharedPreferenceUtil.get("SURVEY_USER_JOIN(user_id)", false)
        set(value) {
            // The getter always reads preferences, so the stored preference, not the backing
            // field, is what callers see, and it outlasts restarts.
            SharedPreferenceUtil.put("SURVEY_USER_JOIN(user_id)", value)
            field = value
        }

    //问卷列表
    var surveyUserOriginList: MutableList<SurveyUserOriginEntity> = mutableListOf()

    //获取问卷的选项
    fun getSurveyUserOrigin(questionId: String): SurveyUserOriginEntity? = surveyUserOriginList.find { it.questionId == questionId }

    /**
     * The cache is read before the participation check, and each step may start its own request.
     */
    fun init() {
        readFromCache()
        getSurveyJoined()
    }

    fun getSurveyQuestions(onComplete: (() -> Unit)? = {}) {
        ApiService.api.getSurveyQuestions().compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(onSuccess = { data ->
                    data.forEach {
                        // Copies each question's multi-select flag onto every one of its answers,
                        // so an answer alone tells how it may be picked.
                        it.answers.forEach { answer -> answer.isMultiSelect = it.isMultiSelect }
                    }
                    surveyUserOriginList = data
                    SharedPreferenceUtil.put("SURVEY_USER_ORIGIN_QUESTION_CACHE(user_id)", JsonUtil.toJson(data))
                }, onError = { e ->
                    ToastUtils.textToast(e.message)
                }, onComplete = { onComplete?.invoke() }))
    }


    private fun getSurveyJoined() {
        // Once true is stored, no further request is made; a stored false asks the server again on
        // each init.
        if (currentUserJoinedSurvey)
            return
        ApiService.api.getSurveyJoined().compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(onSuccess = { response ->
                    currentUserJoinedSurvey = response.result
                }, onError = { e -> if (AppUtil.isDebug) ToastUtils.textToast(e.message) }))
    }


    private fun readFromCache() {
        val s = SharedPreferenceUtil.get("SURVEY_USER_ORIGIN_QUESTION_CACHE(user_id)", "")
        // An empty string means nothing is cached; when a cache exists it is parsed and no refresh
        // request is made from here.
        if (s.isEmpty()) {
            getSurveyQuestions()
        } else {
            try {
                surveyUserOriginList = JsonUtil.fromJson(s, Array<SurveyUserOriginEntity>::class.java).toMutableList()
            } catch (e: Exception) {
                // On a parse failure the list keeps its earlier value, which is empty on first
                // use.
                e.printStackTrace()
            }
        }
    }

    //判断是不是有other选项
    fun otherSurveyItems(selectAnswer: SourceEntity): Boolean {
        // The match ignores case, so "Other" or "OTHER" both return true.
        return selectAnswer.answerChoice.lowercase() == "other"
    }
    
}
