/*
 * Adds and removes fragments over the activity's content view to move between pages, and keeps one
 * loading dialog found by a fixed tag. Routing builds a fragment from a path through ARouter,
 * lowers the covered page to CREATED and pushes it onto a stack. Closing removes the top page and
 * resumes the popped one once the removal commits. The stack lives in the companion object, so
 * every instance shares it. Each method first runs pending transactions so that lookups see
 * earlier commits.
 */
package com.privenix.teacher.router

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.text.TextUtils
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.MainThread
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import com.alibaba.android.arouter.launcher.ARouter
import com.privenix.teacher.base.BaseFragment
import com.privenix.teacher.domain.R
import hx.infrastructure.android.app.ContentLoadingProgressDialog
import java.util.Stack

class RouterLiteImpl(private val act: FragmentActivity) : RouterLite {

    @MainThread
    override fun close() {
        val cm = act.supportFragmentManager
        cm.executePendingTransactions()

        // The top page is the last BaseFragment in the manager's list, so other fragments such as
        // the loading dialog are skipped; with no page, nothing happens.
        val pop: Fragment? = cm.fragments.lastOrNull { it is BaseFragment }
        if (pop != null) {
            // Example: after routing A then B, the stack holds A, and closing removes B and
            // resumes A.
            val resume = if (stack.isNotEmpty()) {
                stack.pop()
            } else {
                null
            }
            cm.beginTransaction().apply {
                remove(pop)
                if (resume != null) {
                    // Resuming waits for the commit so the page is raised only after the top page
                    // is gone; the cast expects the lifecycle to be a LifecycleRegistry.
                    runOnCommit {
                        (resume.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.RESUMED
                    }
                }
            }.commit()
        }
    }


    @MainThread
    override fun clearBackStack() {
        val cm = act.supportFragmentManager
        cm.executePendingTransactions()
        val trans = cm.beginTransaction()
        // Removes every page and empties the stack, so no removed page is resumed by a later close.
        cm.fragments.mapNotNull {
            if (it is BaseFragment) {
                it
            } else null
        }.forEach {
            trans.remove(it)
        }
        trans.commit()
        stack.clear()
    }

    @MainThread
    override fun route(path: String, bundle: Bundle?) {
        val cm = act.supportFragmentManager
        cm.executePendingTransactions()
        try {
            val f = ARouter.getInstance()
                .build(
                    path
                )
                .navigation() as Fragment
            if (bundle != null) {
                f.arguments = bundle
            }
            val old = cm.fragments.lastOrNull { it is BaseFragment }
            cm.beginTransaction().add(android.R.id.content, f, path).apply {
                if (old != null) {
                    runOnCommit {
                        (old.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
                        // The covered page is pushed only once the add commits, so a route that
                        // throws earlier leaves the stack unchanged.
                        stack.push(old as BaseFragment)
                    }
                }
            }.commit()
        } catch (t: Throwable) {
            // Any failure, including a built object that is not a Fragment, is shown in a short
            // toast instead of being thrown.
            t.printStackTrace()
            Toast.makeText(act, "页面跳转失败：${t.message}", Toast.LENGTH_SHORT).show()
        }
    }

    @MainThread
    override fun showLoading(msg: String, cancelable: Boolean) {
        val cm = act.supportFragmentManager
        cm.executePendingTransactions()
        val old = act.supportFragmentManager.findFragmentByTag(TAG)?.let {
            (it as? DialogFragment)?.dialog
        }

        // A dialog that is already showing is updated in place, so no second dialog is stacked on
        // it.
        if (old != null && old.isShowing) {
            val tv = old.findViewById<TextView>(R.id.tv_msg)
            tv.text = msg
            old.setCancelable(cancelable)
        } else {
            // The message and the cancel flag travel as arguments under the keys that createDialog
            // reads.
            val fr = LoadingDialogFragment()
            val bundle = Bundle()
            bundle.putString("info", msg)
            bundle.putBoolean("cancelable", cancelable)
            fr.arguments = bundle
            fr.show(cm, TAG)
        }
    }

    @MainThread
    override fun dismissLoading() {
        val cm = act.supportFragmentManager
        cm.executePendingTransactions()
        act.supportFragmentManager.findFragmentByTag(TAG)?.let {
            (it as? DialogFragment)?.dismiss()
        }
    }

    @MainThread
    override fun isLoading(): Boolean {
        val cm = act.supportFragmentManager
        cm.executePendingTransactions()
        // Returns false when no fragment has the tag, when it is not a DialogFragment, when it has
        // no dialog, or when the dialog is hidden.
        return act.supportFragmentManager.findFragmentByTag(TAG)?.let {
            (it as? DialogFragment)?.dialog
        }?.isShowing ?: false
    }

    class LoadingDialogFragment : DialogFragment() {
        private lateinit var d: Dialog

        @SuppressLint("InflateParams")
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            d = createDialog()
            return d
        }

        private fun createDialog(): Dialog {
            // Throws if the fragment is detached or shown without arguments; showLoading always
            // supplies both keys.
            val ctx = activity!!
            val txt = arguments!!.getString("info")
            val cancelable = arguments!!.getBoolean("cancelable")
            val dialog = ContentLoadingProgressDialog(
                ctx, R.style
                    .showDialog
            )
            dialog.setContentView(
                ctx.layoutInflater.inflate(
                    R.layout.dialog_loading_layout,
                    null
                )
            )
            // Outside touches never dismiss the dialog; the cancelable flag governs only other
            // cancelling, such as the back key.
            dialog.setCanceledOnTouchOutside(false)
            dialog.setCancelable(cancelable)
            val tv = dialog.findViewById<TextView>(R.id.tv_msg)
            // An empty message keeps the layout's own text.
            if (!TextUtils.isEmpty(txt)) {
                tv.text = txt
            }
            return dialog
        }
    }

    companion object {
        private const val TAG = "com.privenix.teacher.router.RouterLiteImpl/LOADING"

        // Pages covered by a routed page; the top one is resumed again when the page above closes.
        val stack = Stack<BaseFragment>()
    }
}
