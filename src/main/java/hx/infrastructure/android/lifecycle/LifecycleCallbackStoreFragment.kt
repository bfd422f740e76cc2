/*
 * A headless fragment holding the keys of one-shot callbacks that have been registered but have
 * not yet run.
 */
package hx.infrastructure.android.lifecycle

import android.util.ArrayMap

import androidx.fragment.app.Fragment

/**
 * 用于标识哪些**一次性**回调已登记、尚未在onResume中触发
 */
class LifecycleCallbackStoreFragment : Fragment() {
	private val map = ArrayMap<String, Any>()

	fun markCallback(key: String) {
		map[key] = Any()
	}

	fun removeCallback(key: String) {
		map.remove(key)
	}

	fun containCallback(key: String) = map.containsKey(key)

	companion object
}
