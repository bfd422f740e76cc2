/*
 * Mirrors a LiveData but drops its first skipCount emissions; with skipCount 1, the value held
 * when the mediator first becomes active is dropped.
 */
package hx.infrastructure.android.lifecycle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer

fun <T> LiveData<T>.skipNoInline(skipCount: Int): LiveData<T> {
	return MediatorLiveData<T>().apply {
		val source = this@skipNoInline
		this.addSource(source, object : Observer<T> {
			private var count: Int = 0

			override fun onChanged(t: T) {
				count++
				if (count > skipCount) {
					this@apply.value = t
				}
			}

		})
	}
}
