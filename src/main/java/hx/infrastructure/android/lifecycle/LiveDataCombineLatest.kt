/*
 * Emits the combiner's result whenever either source changes, passing the latest value of both; a
 * source that has not yet emitted contributes null.
 */
package hx.infrastructure.android.lifecycle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

/**
 * 将两个LiveData的最新值组合成一个LiveData
 */
fun <T1, T2, R> combineLatest(liveData1: LiveData<T1>, liveData2: LiveData<T2>, combiner: (T1?, T2?) -> R): LiveData<R> {
	val liveDataMerger = MediatorLiveData<R>()

	// These values are kept per returned LiveData.
	var value1: T1? = null
	var value2: T2? = null

	liveDataMerger.addSource(liveData1) { data1 ->
		value1 = data1
		liveDataMerger.value = combiner(value1, value2)
	}

	liveDataMerger.addSource(liveData2) { data2 ->
		value2 = data2
		liveDataMerger.value = combiner(value1, value2)
	}

	return liveDataMerger
}
