/*
 * Shares the logged-in user and the host fragment's context, view and view lifecycle with editor
 * subclasses that each fill one part of a profile screen. The user is copied from UserManager into
 * userInfo at construction and again on each update call. Profile changes leave by one of two
 * paths. The first is a background job handed to UploadUserInfoService. The second is a direct API
 * call whose returned user replaces both the manager's user and userInfo.
 */
package com.ralrofen.user.fragment.editor

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.ralrofen.common.data.entity.UserEntity
import com.ralrofen.common.manager.UserManager
import com.ralrofen.common.net.ApiService
import com.ralrofen.common.net.helper.RxUtil
import com.ralrofen.common.net.subscriber.HttpResultSubscriber
import com.ralrofen.user.service.UploadUserInfoService

abstract class BaseEditor(val root: Fragment) {
    /**
     * Set only from UserManager. If no user exists when the editor is built, it stays unset and
     * reading it then throws.
     */
    protected lateinit var userInfo: UserEntity

    init {
        initEditorUser()
    }

    open fun update() {
        initEditorUser()
    }

    /**
     * The argument is not read here; overrides may use it.
     */
    open fun update(any: Any) {
        initEditorUser()
    }

    private fun initEditorUser() {
        if (UserManager.getInstance().user == null) return
        UserManager.getInstance().user!!.also { userInfo = it }
    }

    protected fun requireContext(): Context {
        return root.requireContext()
    }

    protected fun requireActivity(): FragmentActivity {
        return root.requireActivity()
    }

    protected fun requireRootView() = root.requireView()

    /**
     * viewLifecycleOwner throws when the fragment has no view, so the network helpers below need
     * the view to exist.
     */
    protected fun requireOwner(): LifecycleOwner {
        return root.viewLifecycleOwner
    }

    abstract fun attach()

    protected fun updateProfile(
        paramsName: String, paramsInfo: String, updateBasic: Boolean = false,
        toastStr: String = ""
    ) {
        // The change is queued as work for UploadUserInfoService, and nothing here sees whether it
        // succeeds.
        val intent = Intent(requireContext(), UploadUserInfoService::class.java).apply {
            putExtra("updateName", paramsName)
            putExtra("updateInfo", paramsInfo)
            putExtra("needUpdate", updateBasic)
            putExtra("toastStr", toastStr)
        }
        UploadUserInfoService.enqueueWork(requireContext(), intent)
    }

    protected fun updateProfile(
        params: MutableMap<String, String>,
        successCallback: (() -> Unit)? = null
    ) {
        ApiService.api.updateProfile(params).compose(RxUtil.ioMain())
            .subscribe(HttpResultSubscriber(requireOwner(), {
                UserManager.getInstance().setUser(it)
                userInfo = it
                // The caller's map is emptied only after success, so a failed request leaves its
                // entries in place; failures are otherwise ignored.
                params.clear()
                successCallback?.invoke()
            }, { }))
    }
}

/** A view of the editor's fragment, looked up on first use (after the fragment's view exists). */
fun <V : View> BaseEditor.bind(@IdRes id: Int): Lazy<V> = lazy { root.requireView().findViewById<V>(id) }

/** The same lookup, named with the editor first: bind(this, R.id.x). */
@JvmName("bindOf")
fun <V : View> bind(editor: BaseEditor, @IdRes id: Int): Lazy<V> = editor.bind(id)
