/*
 * Runs a callback once a LifecycleOwner is resumed: at once if it is already resumed, otherwise on
 * its next onResume. A non-null key makes the request one-shot. Pending keys live in a tagged
 * LifecycleCallbackStoreFragment in the activity, so a repeat request with a pending key is
 * dropped, and the key is cleared after the callback runs. Calls made off the main thread are run
 * again on it.
 */
package hx.infrastructure.android.lifecycle

import android.app.Activity
import android.os.Handler
import android.os.Looper

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * 保证回调在[Lifecycle]执行到[Lifecycle.State.RESUMED]之后触发
 *
 * @param singleShotCallbackKey 非null时作为`单次回调`的标识，避免同一回调被执行多次
 */
@Synchronized
fun LifecycleOwner.ensureLifecycle(singleShotCallbackKey: String? = null, call: () -> Unit) {
	// DESTROYED orders below INITIALIZED, so owners not yet created or already destroyed are
	// ignored.
	if (this.lifecycle.currentState <= Lifecycle.State.INITIALIZED) {
		return
	}

	// Throws when the owner is a detached fragment or neither a Fragment nor a FragmentActivity.
	val fragmentActivity = when (this) {
		is Fragment -> this.activity ?: this.context as? FragmentActivity ?: throw Exception()
		is FragmentActivity -> this
		else -> throw Exception()
	}
	val supportFragmentManager = fragmentActivity.supportFragmentManager

	fun waitingLifecycleResume() {
		this@ensureLifecycle.lifecycle.addObserver(object : DefaultLifecycleObserver {
			override fun onResume(owner: LifecycleOwner) {
				call()
				// Removing the observer after its first onResume makes each registration fire
				// once.
				this@ensureLifecycle.lifecycle.removeObserver(this)
				if (singleShotCallbackKey != null) {
					val callbackStoreFragment = supportFragmentManager.findFragmentByTag("LifecycleCallbackStoreFragment/Tag")
					(callbackStoreFragment as? LifecycleCallbackStoreFragment)?.removeCallback(singleShotCallbackKey)
				}
			}
		})
	}

	if (this.lifecycle.currentState == Lifecycle.State.RESUMED) {
		// Already resumed: run now on the main thread, or hand it to the activity's UI thread.
		if (Thread.currentThread() == Looper.getMainLooper().thread) {
			call()
		} else {
			(this as? Activity ?: (this as? Fragment)?.activity ?: (this as? Fragment)?.context as? Activity)
					?.runOnUiThread { call() }
		}
	} else if (Thread.currentThread() != Looper.getMainLooper().thread) {
		// The store fragment's commit and addObserver need the main thread, so a call from another
		// thread is made again there.
		Handler(Looper.getMainLooper()).post { ensureLifecycle(singleShotCallbackKey, call) }
	} else {
		if (singleShotCallbackKey != null) {
			val callbackStore = supportFragmentManager.findFragmentByTag("LifecycleCallbackStoreFragment/Tag") as? LifecycleCallbackStoreFragment
			if (callbackStore == null) {
				val fragment = LifecycleCallbackStoreFragment()
				val transaction = supportFragmentManager.beginTransaction()
				// A synchronous commit makes the fragment findable by its tag right away, so the
				// next call with the same key sees it as pending.
				transaction.add(fragment, "LifecycleCallbackStoreFragment/Tag")
						.commitNowAllowingStateLoss()
				fragment.markCallback(singleShotCallbackKey)
				waitingLifecycleResume()
			} else {
				// A key already marked is still waiting, so this request is dropped.
				if (!callbackStore.containCallback(singleShotCallbackKey)) {
					callbackStore.markCallback(singleShotCallbackKey)
					waitingLifecycleResume()
				}
			}
		} else {
			waitingLifecycleResume()
		}
	}
}
