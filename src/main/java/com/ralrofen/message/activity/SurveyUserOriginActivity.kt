/*
 * Runs a branching questionnaire screen. Each question is shown as a SurveyUserFragment in
 * R.id.container, and every tap on an answer comes back through a SurveyAnswerClickCallback into
 * answerMap, an ordered map from question id to the chosen SourceEntity set. The key order of that
 * map is the path the user has taken: back and next move along it by index, and a chosen answer's
 * toQuestionId decides which question is appended next. When the newest set holds an item that
 * SurveyUserOriginManager.otherSurveyItems accepts, Next posts the answers up to the current
 * question through ApiService, together with the typed text. The path, the current question and
 * the typed-text state go into the saved-state Bundle as JSON, so a recreated activity resumes
 * where it stopped.
 */
package com.ralrofen.message.activity

import com.alibaba.android.arouter.facade.annotation.Route
import com.google.gson.reflect.TypeToken
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Button
import android.widget.LinearLayout
import com.ralrofen.common.data.entity.BooleanEntity
import com.ralrofen.common.data.entity.PostAnswer
import com.ralrofen.common.data.entity.SourceEntity
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.util.ToastUtils
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.visible
import com.ralrofen.libs.utils.json.JsonUtil
import com.ralrofen.message.R
import com.ralrofen.message.SurveyUserOriginManager
import com.ralrofen.message.fragment.survey.SurveyUserFragment
import com.ralrofen.common.R as CommonRes
import unnamed.SurveyAnswerClickCallback

@Route(path = "/message/surveyUserOrigin")
class SurveyUserOriginActivity : BaseActivity() {
    private val btnNextOrComplete:Button by bind(R.id.btnNextOrComplete)
    private val btnAnswersClose:Button by bind(R.id.btnAnswersClose)
    private val llAnswerComplete:LinearLayout by bind(R.id.llAnswerComplete)
    private val llAnswers:LinearLayout by bind(R.id.llAnswers)
    // insertion order matters: answers are navigated by key position
    var answerMap:MutableMap<String,MutableSet<SourceEntity>> = mutableMapOf()
    /**
     * This is the question shown in the container. It stays empty until initFrag sets it to the
     * first question, and it is kept in the saved state.
     */
    var currentQuestionId = ""
    /**
     * This is true when the newest answer set contains an item that otherSurveyItems accepts. It
     * makes actionNext post instead of moving on, and it makes postAnswer require typed text.
     */
    var isAnswerOtherItemSelected = false
    /**
     * This is the text reported through resultAnswerOther. addPostAnswer sends it only with the
     * other item, and changePage clears it on every page change.
     */
    var answerOtherContent = ""
    /**
     * The dialog is created on first show. Its lambdas can refer to backNoticeDlg because they
     * only run after lazy has finished. DISCARD closes the whole activity and drops any unsent
     * answers.
     */
    private val backNoticeDlg: CustomAlertDialog by lazy {
        CustomAlertDialog(this,content = string(CommonRes.string.label_discard_your_post_other_answers)
            , leftText = "CANCEL"
            , rightText = "DISCARD"
            , leftAction = {
                backNoticeDlg.dismiss()
            }
            , rightAction = {
                backNoticeDlg.dismiss()
                finish()
            }
        )
    }

    override val layoutId: Int get() = R.layout.activity_survey_user_origin

    private lateinit var page:SurveyUserFragment
    /**
     * Questions come from the shared SurveyUserOriginManager. When its list is still empty, they
     * are fetched first and the fragment is only set up in the fetch callback, with a loading
     * indicator shown meanwhile.
     */
    override fun initView() {
        toolbar.apply {
            left(CommonRes.drawable.icon_back).click { actionBack() }
            center("MINI QUESTIONNAIRE")
        }
        if(SurveyUserOriginManager.getInstance().surveyUserOriginList.isEmpty()){
            showLoading()
            SurveyUserOriginManager.getInstance().getSurveyQuestions {
                dismissLoading()
                initFrag()
            }
        }else {
            initFrag()
        }

        btnNextOrComplete.click { actionNext() }
        btnAnswersClose.click { finish() }
    }

    // A recreated screen (e.g. after rotation) takes back the answers so far and the question it was on.
    override fun onCreate(savedInstanceState: Bundle?) {
        // Restoring before super.onCreate means anything that call sets in motion already sees the
        // restored path instead of the empty defaults.
        if (savedInstanceState?.getString("answerMap") != null) {
            // The map is parsed back as a LinkedHashMap, so the key order, and with it back and
            // next navigation, survives the JSON round trip.
            answerMap = JsonUtil.fromJson(savedInstanceState.getString("answerMap"), object : TypeToken<LinkedHashMap<String, MutableSet<SourceEntity>>>() {}.type)
            currentQuestionId = savedInstanceState.getString("currentQuestionId").orEmpty()
            isAnswerOtherItemSelected = savedInstanceState.getBoolean("isAnswerOtherItemSelected")
            answerOtherContent = savedInstanceState.getString("answerOtherContent").orEmpty()
        }
        super.onCreate(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("answerMap", JsonUtil.toJson(answerMap))
        outState.putString("currentQuestionId", currentQuestionId)
        outState.putBoolean("isAnswerOtherItemSelected", isAnswerOtherItemSelected)
        outState.putString("answerOtherContent", answerOtherContent)
    }

    private fun initFrag(){
        // A user already marked as joined sees only the completion panel, and no fragment is
        // attached.
        val currentUserJoinedSurvey = SurveyUserOriginManager.getInstance().currentUserJoinedSurvey
        if(currentUserJoinedSurvey){
            llAnswers.visible(false)
            llAnswerComplete.visible()
        }else{
            if(SurveyUserOriginManager.getInstance().surveyUserOriginList.isNotEmpty()){
                // An id restored in onCreate is kept, so only a fresh start begins at the first
                // question in the list.
                if(currentQuestionId.isEmpty()){
                    currentQuestionId = SurveyUserOriginManager.getInstance().surveyUserOriginList[0].questionId
                }
            }
            // A fragment already in the container, as after recreation, is reused and only given a
            // new callback. The replace transaction runs only when the fragment is not yet added.
            page = (supportFragmentManager.findFragmentById(R.id.container) as? SurveyUserFragment ?: SurveyUserFragment()).apply { setSurveyClickCallback(surveyAnswerClickCallback()) }
            if (!page.isAdded) supportFragmentManager.beginTransaction().replace(R.id.container,page).commit()
        }
    }

    /**
     * A fresh callback object is built on each call. The fragment reports answer taps and the
     * typed other text through it.
     */
    private fun surveyAnswerClickCallback() = object : SurveyAnswerClickCallback {
        override fun resultAnswer(selectAnswer: SourceEntity, checked: Boolean) {
            // An entry for the question this answer leads to is dropped, so that branch is rebuilt
            // from the new choice.
            if(answerMap.keys.contains(selectAnswer.toQuestionId)){
                answerMap.remove(selectAnswer.toQuestionId)
            }

            // This must be set before removeOldAnswer runs, because that method cuts the path
            // relative to currentQuestionId.
            currentQuestionId = selectAnswer.questionId

            // On a multi-select question that already has a set, a tap toggles the answer in
            // place. Otherwise the answer replaces the question's set, and the path after it is
            // cut.
            val answerSet:MutableSet<SourceEntity>
            // 是否是复选
            if(answerMap.get(selectAnswer.questionId) != null
                && selectAnswer.isMultiSelect == "1"){
                answerSet = answerMap[selectAnswer.questionId]!!
                if(answerSet.contains(selectAnswer)){
                    answerSet.remove(selectAnswer)
                }else{
                    answerSet.add(selectAnswer)
                }
            }else {
                answerSet = mutableSetOf()
                removeOldAnswer()
                answerSet.add(selectAnswer)
            }
            // The set is put back even when a toggle has emptied it. Re-putting an existing key
            // keeps that key's place in the map order.
            answerMap[selectAnswer.questionId] = answerSet

            // 最后一题
            val lastAnswerSet:MutableSet<SourceEntity>? = answerMap.entries.lastOrNull()?.value
            if(!lastAnswerSet.isNullOrEmpty()){
                for (item in lastAnswerSet){
                    if(SurveyUserOriginManager.getInstance().otherSurveyItems(item)){
                        isAnswerOtherItemSelected = true
                        break
                    }else{
                        isAnswerOtherItemSelected = false
                    }
                }
            }

            changeButtonText(selectAnswer)
        }

        override fun resultAnswerOther(otherContent: String) {
            answerOtherContent = otherContent
        }
    }

    /**
     * This cuts the path behind a re-answered question, but only for the first two positions. For
     * example, with keys [q1, q2, q3], re-answering q1 clears everything and the caller puts q1
     * back, while re-answering q2 leaves [q1, q2]. From the third position on, nothing is removed.
     */
    private fun removeOldAnswer(){
        val keyList = answerMap.keys.toList()
        val index = keyList.indexOf(currentQuestionId)
        if(index >=0 && index <= keyList.size -1){
            if(index == 0){
                answerMap.clear()
            }else if(index == 1 && keyList.size > 2){
                // drop(2) yields a separate list, so removing keys from the map does not disturb
                // the collection being looped over.
                for (k in answerMap.keys.drop(2)){
                    answerMap.remove(k)
                }
            }
        }
    }

    /***切换按钮文本*/
    private fun changeButtonText(selectAnswer: SourceEntity){
        // The button shows Complete when the path already has three or more entries or when the
        // answer leads nowhere. Otherwise the selected answer decides the text. For example, two
        // entries and a non-other answer that has a toQuestionId gives Next.
        if(answerMap.size < 3){
            if(!selectAnswer.toQuestionId.isNullOrEmpty()){
                // The method returns on the first item of the first non-empty set, and the test is
                // made on selectAnswer, not on that item. When every set is empty, the text stays
                // as it was.
                for (item in answerMap.entries.toList()){
                    for (item2 in item.value) {
                        // 跳转的最后一个答案是不同的值
                        if (SurveyUserOriginManager.getInstance().otherSurveyItems(selectAnswer)) {
                            btnNextOrComplete.text = string(CommonRes.string.label_complete)
                            return
                        } else {
                            btnNextOrComplete.text = string(CommonRes.string.label_next)
                            return
                        }
                    }
                }
                return
            }
        }
        btnNextOrComplete.text = string(CommonRes.string.label_complete)
    }

    /**
     * This steps one key back along answerMap. For example, keys [q1, q2] with current q2 give
     * index 0 and go back to q1. At q1 the index is -1, so the screen closes, after the discard
     * dialog if other text was typed. When currentQuestionId is not a key, nothing happens.
     */
    private fun actionBack(){
        if(answerMap.isEmpty()){
            finish()
        }else{
            if(answerMap.keys.contains(currentQuestionId)){
                val keyList = answerMap.keys.toList()
                val index = keyList.indexOf(currentQuestionId) - 1
                if(index >=0 && index < keyList.size -1){
                    changePage(keyList[index],false)
                }else{
                    if(isAnswerOtherItemSelected && answerOtherContent.length > 0){
                        backNoticeDlg.show()
                    }else{
                        finish()
                    }
                }
            }
        }
    }

    /**
     * 下一个（当前已有的下一个）
     */
    private fun actionNext(){
        // The newest entry must hold at least one answer, so an empty placeholder from goInitNext
        // keeps the user on that question.
        val currSet = answerMap.entries.lastOrNull()?.value
        if(currSet.isNullOrEmpty()){
            return
        }
        // 如果选择的是其它内容则需要判断项是手动输入的操作
        if(isAnswerOtherItemSelected){
            // An other item ends the questionnaire here: the answers are posted instead of
            // following any toQuestionId.
            postAnswer()
        }else{
            if(answerMap.keys.contains(currentQuestionId)){
                val keyList = answerMap.keys.toList()
                val index = keyList.indexOf(currentQuestionId)
                // A revisited question already has a following key, so Next simply moves to that
                // key without looking at toQuestionId.
                if(index >=0 && index < keyList.size -1){
                    val nextQuestionId = keyList[index+1]
                    changePage(keyList[index+1])
                }else{
                    goInitNext()
                }
            }else{
                goInitNext()
            }
        }
    }

    /**
     * This extends the path from the newest entry. The first of its answers that has a
     * toQuestionId names the next question, which gets an empty set and so becomes the newest key.
     * When none of its answers leads on, the path is complete and is posted.
     */
    private fun goInitNext(){
        val currSet = answerMap.entries.lastOrNull()
        if(currSet == null){
            System.out.println("answerMap is empty.")
            return
        }
        var nextQuestionId = ""
        loop@for (item in currSet.value){
            if(!item.toQuestionId.isNullOrEmpty()){
                nextQuestionId = item.toQuestionId!!
                break@loop
            }
        }

        if (nextQuestionId.isNotEmpty()) {
            // An existing set is kept, so answers already made on that question survive.
            if (answerMap[nextQuestionId] == null) {
                answerMap[nextQuestionId] = mutableSetOf()
            }
            changePage(nextQuestionId)
        } else {
            postAnswer()
        }
    }

    /**
     * post answer
     */
    private fun postAnswer() {
        // 如果选择是其它内容，获取其它项的答案输入
        val postAnswers = getPostAnswer()
        // Nothing is sent when currentQuestionId is not on the path.
        if (postAnswers.isEmpty()) {
            return
        }

        // An other item without typed text is refused with a toast, and no request is made.
        if(isAnswerOtherItemSelected){
            if(answerOtherContent.length == 0){
                ToastUtils.textToast(string(R.string.please_fill_in_your_answer))
                return
            }
        }

        // The answers go as one JSON string. On success the completion panel replaces the
        // questions, the path is cleared, and the manager records that the user joined, which
        // initFrag checks on the next visit. On error the path is kept.
        ApiService.api.submitSurveyAnswer(JsonUtil.toJson(postAnswers))
            .compose(RxUtil.ioMain())
            .compose(withLoading())
            .subscribe(HttpResultSubscriber<BooleanEntity>(
                onNext = {
                    llAnswers.visible(false)
                    llAnswerComplete.visible()
                    answerMap.clear()
                    SurveyUserOriginManager.getInstance().currentUserJoinedSurvey = true
                },
                onError = {
                    ToastUtils.textToast(it.message)
                },
                onComplete = {}
              ))
    }

    /***获取提交的答案列表*/
    private fun getPostAnswer(): MutableList<PostAnswer>{
        // This collects answers by position, up to the current question. For example, with keys
        // [q1, q2, q3], current q1 sends only q1 and current q2 sends q1 and q2. From the third
        // position on, every entry is sent.
        val postAnswers:MutableList<PostAnswer> = mutableListOf()
        if(!answerMap.keys.contains(currentQuestionId)) {
            return postAnswers
        }

        val keyList = answerMap.keys.toList()
        val index = keyList.indexOf(currentQuestionId)
        if(index < 0 || index > keyList.size -1){
            return postAnswers
        }
        when(index){
            0 -> {
                answerMap[currentQuestionId]?.postAnswerList(postAnswers)
            }
            1 -> {
                for (res in answerMap.entries.take(2)){
                    res.value.postAnswerList(postAnswers)
                }
            }
            else -> {
                for (res in answerMap.entries.toList()){
                    res.value.postAnswerList(postAnswers)
                }
            }
        }

        return postAnswers
    }

    /**
     * One PostAnswer is added per item, so an empty placeholder set adds nothing.
     */
    private fun MutableSet<SourceEntity>.postAnswerList(postAnswers:MutableList<PostAnswer>){
        for (info in this) {
            addPostAnswer(postAnswers, info)
        }
    }

    /**
     * Only an item that otherSurveyItems accepts carries the typed text; every other item gets an
     * empty string.
     */
    private fun addPostAnswer(postAnswers:MutableList<PostAnswer>,sourceEntity: SourceEntity){
        if(SurveyUserOriginManager.getInstance().otherSurveyItems(sourceEntity)){
            postAnswers.add(PostAnswer(sourceEntity.answerId,sourceEntity.questionId,answerOtherContent))
        }else{
            postAnswers.add(PostAnswer(sourceEntity.answerId,sourceEntity.questionId,""))
        }
    }

    /**
     * A fresh fragment for questionId always replaces the container. A forward move uses the
     * push_left animation pair, and a backward move uses the push_right pair.
     */
    private fun changePage(questionId: String, isForward:Boolean = true){
        val enterAnim= if(isForward) CommonRes.anim.push_left_in else CommonRes.anim.push_right_in
        val exitAnim= if(isForward) CommonRes.anim.push_left_out else CommonRes.anim.push_right_out

        val surveyUserFragment = SurveyUserFragment().also {
            it.arguments = Bundle().apply { putString("questionId", questionId) }
            it.setSurveyClickCallback(surveyAnswerClickCallback())
        }

        supportFragmentManager.beginTransaction().setCustomAnimations(enterAnim,exitAnim)
            .replace(R.id.container,surveyUserFragment).also {
                // State is changed inside also, before commit. Resetting the text and flag means
                // text typed on the page being left is dropped.
                currentQuestionId = questionId
                answerOtherContent = ""
                isAnswerOtherItemSelected = false

                // A revisited question with an other item shows Complete, and one with only
                // ordinary answers or no entry shows Next. An entry with an empty set leaves the
                // text unchanged, because let still returns a non-null Unit.
                answerMap[questionId]?.let {
                    for (questionItem in it){
                        if(SurveyUserOriginManager.getInstance().otherSurveyItems(questionItem)){
                            btnNextOrComplete.text = string(CommonRes.string.label_complete)
                            break
                        }else{
                            btnNextOrComplete.text = string(CommonRes.string.label_next)
                        }
                    }
                }?:kotlin.run {
                    btnNextOrComplete.text = string(CommonRes.string.label_next)
                }
            }.commit()

    }

    /**
     * The back key goes through actionBack and returns false without calling super.onKeyDown.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
                        actionBack()
            false
        }else {
            super.onKeyDown(keyCode, event)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // This uses the same route as the back key and the toolbar arrow, so a back press walks
        // the question path before the screen closes.
        actionBack()
    }

}
