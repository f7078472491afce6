/*
 * Runs a quiz flow inside one activity by swapping fragments, looked up from route path strings,
 * into a single container. On start it asks the server for the user's quiz history for the chosen
 * type. It then opens either the result page or the test start page. After that, navigation is
 * driven by the currentPage value on the view model: the activity keeps its own ordered list of
 * visited paths, pushing new ones with forward animations and trimming back to earlier ones with
 * backward animations. Back presses go through actionBack, which may ask for confirmation while an
 * answer is in progress.
 */
package com.ralrofen.module_center.millionairetest

import com.alibaba.android.arouter.facade.annotation.Route
import android.annotation.SuppressLint
import android.content.Intent
import android.view.KeyEvent
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.ralrofen.common.dialog.CustomAlertDialog
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.exception.ErrorCode
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.common.router.go
import com.ralrofen.common.widget.dataLoad.DataLoadingView
import com.ralrofen.libs.BaseActivity
import com.ralrofen.libs.BaseFragment
import com.ralrofen.libs.extend.bind
import com.ralrofen.libs.extend.click
import com.ralrofen.libs.extend.otherwise
import com.ralrofen.libs.extend.string
import com.ralrofen.libs.extend.yes
import com.ralrofen.module_center.R

@Route(path = "/tabAppCenter/millionaire_test")
class MillionaireTestActivity : BaseActivity() {
    /**
     * Activity-scoped view model holding the quiz type, current page path, answer-in-progress flag
     * and score.
     */
    private val testViewModel: MillionaireTestViewModel by viewModels()
    /**
     * Ordered paths of visited pages, with the shown page last; trimming replaces it with a
     * subList of itself.
     */
    private var pageStacks: MutableList<String> = mutableListOf()
    private val dataLoading: DataLoadingView by bind(R.id.dataLoading)


    override fun getLayoutId(): Int {
        return R.layout.activity_millionaire_test
    }

    override fun initView() {
        // Resets navigation state so the flow always starts with an empty stack and no answer in
        // progress.
        pageStacks.clear()
        testViewModel.isAnswer.value = false
        toolbar.left(com.ralrofen.common.R.drawable.icon_back)
                .click {
                    actionBack()
                }
        val titleView = toolbar.center("", com.ralrofen.common.R.color.text_theme, maxLines = 2)
        testViewModel.type.observe(this, Observer {
            // Any type other than 1 gets the billionaire title, so type 2 shows the billionaire
            // test and type 1 the millionaire test.
            titleView.text = if (it != 1) {
                getString(R.string.title_billionaire_test)
            } else {
                getString(R.string.title_millionaire_test)
            }
            titleView.isAllCaps = true
        })
        // Falls back to 1 when the extra is absent; if intent is null the value is null and
        // getQuizHistory then sends 1.
        testViewModel.type.value = intent?.getIntExtra("test_type", 1)
        // Must run after type is set, because the request reads type.value.
        getQuizHistory()
        // A page already on the stack means going back to it; a new page is pushed
        testViewModel.currentPage.observe(this, Observer {
            it.isNullOrEmpty().yes {
                finish()
            }.otherwise {
                if (pageStacks.contains(it)) {
                    // Re-posting the page already on top does nothing. For example, stack [A, B,
                    // C] with value A gives indexOf 0, subList(0, 1) = [A], and A is shown with
                    // the backward animation.
                    if (pageStacks.last() != it) {
                        pageStacks = pageStacks.subList(0, pageStacks.indexOf(it) + 1)
                        if (pageStacks.isNotEmpty()) {
                            changePage(it, false)
                        } else {
                            finish()
                        }
                    }
                } else {
                    pageStacks.add(it)
                    changePage(it)
                }
            }
        })
    }

    /**
     * Adds rather than replaces, with no animation, so it suits only the first page; it pushes
     * onto the stack without touching currentPage.
     */
    private fun showStartPage(path: String) {
        pageStacks.add(path)
        supportFragmentManager
                .beginTransaction()
                .add(R.id.container, pageStacks.last().go() as BaseFragment)
                .commit()
    }

    /**
     * A true jumpIn slides pages left for forward moves, and false slides them right for going
     * back; each call builds a new fragment instance from the path.
     */
    private fun changePage(page: String, jumpIn: Boolean = true) {
        val outAnimation = if (jumpIn) com.ralrofen.common.R.anim.push_left_out else com.ralrofen.common.R.anim.push_right_out
        val inAnimation = if (jumpIn) com.ralrofen.common.R.anim.push_left_in else com.ralrofen.common.R.anim.push_right_in
        supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(inAnimation, outAnimation)
                .replace(R.id.container, page.go() as BaseFragment)
                .commit()
    }


    /**
     * The back key is handled by actionBack instead of the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            actionBack(false)
            false
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    /**
     * The result page always closes the activity; the question list asks for confirmation only
     * while isAnswer is true; any other page steps back one entry.
     */
    private fun actionBack(isFinishAll: Boolean = false) {
        if (isFinishAll) {
            finish()
        } else if (testViewModel.currentPage.value == "/tabAppCenter/main_millionaire_result") {
            finish()
        } else if (testViewModel.currentPage.value == "/tabAppCenter/millionaire_test_queslist") {
            if (true == testViewModel.isAnswer.value) {
                showConfirmDialog()
            } else {
                backFragment()
            }
        } else {
            backFragment()
        }
    }

    private fun showConfirmDialog() {
        // The dialog can't be cancelled or dismissed by touching outside, so leaving happens only
        // through the positive action.
        CustomAlertDialog(this,
                title = string(R.string.label_close_test_tip),
                message = string(R.string.label_close_test_content),
                positiveText = getString(com.ralrofen.common.R.string.label_leave),
                negativeText = getString(R.string.label_stay),
                cancelable = false,
                negativeColor = com.ralrofen.common.R.color.color_888888,
                positiveColor = com.ralrofen.common.R.color.text_theme,
                canceledOnTouchOutside = false,
                positiveAction = {
                    backFragment()
                }).show()
    }

    /**
     * Steps back by posting the second-to-last path, which the currentPage observer turns into a
     * trim plus backward animation. For example, [start, queslist] becomes start. With fewer than
     * two entries it finishes.
     */
    private fun backFragment() {
        (pageStacks.size > 1).yes {
            testViewModel.isAnswer.value = false
            testViewModel.currentPage.value = pageStacks[pageStacks.size - 2]
        }.otherwise {
            finish()
        }
    }

    fun getQuizHistory() {
        // On success, the history's score is stored and the result page opens. The no-history
        // error code opens the start page, and any other failure shows an error view whose retry
        // calls this method again.
        dataLoading.showLoading()
        ApiService.api.getQuizHistory(testViewModel.type.value ?: 1, UserManager.instance.getUser()?.userId ?: "")
                .compose(RxUtil.ioMain())
                .subscribe(HttpResultSubscriber(success = {
                    dataLoading.showContentView()
                    testViewModel.score.value = it.score
                    showStartPage("/tabAppCenter/main_millionaire_result")
                }, fail = {
                    if (it.code == ErrorCode.ERROR_NO_QUIZ_HISTORY.code) {
                        dataLoading.showContentView()
                        showStartPage("/tabAppCenter/main_millionaire_test")
                    } else {
                        dataLoading.showErrorView {
                            getQuizHistory()
                        }
                    }
                }))
    }

    @SuppressLint("RestrictedApi")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwards every result to the first fragment the manager holds.
        supportFragmentManager.fragments[0].onActivityResult(requestCode, resultCode, data)
    }
}
