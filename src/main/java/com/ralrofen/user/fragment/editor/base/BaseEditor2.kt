/*
 * Base for profile item editors. Construction posts a block to the main dispatcher. When enable()
 * is true, that block builds the editor once: it copies the current user from UserManager into
 * userInfo, inflates the subclass's ViewStub into editorView, calls attach(), and only then sets
 * isInitialized. update() re-reads userInfo, but only after that build. Profile changes go out
 * either through UploadUserInfoService or through a direct API call that stores the returned user.
 */
package com.ralrofen.user.fragment.editor.base

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewStub
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.user.service.UploadUserInfoService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Base class for an editor of a user profile item
 */
abstract class BaseEditor2(var fragment: Fragment) {
    /**
     * Before the editor is built this does nothing.
     */
    open fun update() {
        if (isInitialized) {
            initEditorUser()
        }
    }

    /**
     * The argument is ignored; the call goes to update(), which a subclass may override.
     */
    open fun update(any: Any) {
        if (isInitialized) {
            update()
        }
    }

    /**
     * userInfo is set before attach() so attach() can read it. If attach() throws, isInitialized
     * stays false.
     */
    internal fun initEditor() {
        initEditorUser()
        editorView = requireRootView().findViewById<ViewStub>(viewStub()).inflate()
        attach()
        isInitialized = true
    }

    /**
     * With no user, userInfo keeps its old value, or stays unset and throws on first read.
     */
    private fun initEditorUser() {
        if (UserManager.getInstance().user == null) {
            return
        }
        userInfo = UserManager.getInstance().user!!
    }

    protected abstract fun viewStub(): Int
    protected abstract fun enable(): Boolean
    protected abstract fun attach()

    lateinit var editorView: View
    protected var isInitialized = false
    lateinit var userInfo: UserEntity
        protected set

    /**
     * Dispatchers.Main posts this block, so enable() and attach() run after the subclass
     * constructor has set its fields. The fragment's view must exist by then, or requireRootView()
     * throws. An editor viewStubRootView already built is not built again.
     */
    init {
        fragment.lifecycleScope.launch(Dispatchers.Main) {
            if (enable() && !isInitialized) {
                initEditor()
            }
        }
    }

    fun requireContext(): Context = fragment.requireContext()
    protected fun requireActivity(): FragmentActivity = fragment.requireActivity()
    protected fun requireRootView(): View = fragment.requireView()
    protected fun requireOwner(): LifecycleOwner = fragment.viewLifecycleOwner

    protected fun updateProfile(
        paramsName: String,
        paramsInfo: String,
        updateBasic: Boolean = false
    ) {
        val intent = Intent(requireContext(), UploadUserInfoService::class.java).apply {
            putExtra("updateName", paramsName)
            putExtra("updateInfo", paramsInfo)
            putExtra("needUpdate", updateBasic)
        }
        UploadUserInfoService.enqueueWork(requireContext(), intent)
    }

    protected fun updateProfile(
        params: MutableMap<String, String>,
        successCallback: (() -> Unit)? = null
    ) {
        // The subscriber is bound to the view lifecycle owner.
        ApiService.api.updateProfile(params)
            .compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(requireOwner(), {
                UserManager.getInstance().user = it
                userInfo = it
                // Clears the caller's map on success, so a reused map starts empty for the next
                // change.
                params.clear()
                successCallback?.invoke()
            }, { }))
    }

    /**
     * Reading this property builds the editor on demand, even when enable() is false.
     */
    val viewStubRootView: View
        get() = if (isInitialized && ::editorView.isInitialized) {
            editorView
        } else {
            initEditor()
            editorView
        }
}
