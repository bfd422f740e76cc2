// Stand-in for Umeng's analytics SDK (MobclickAgent) as this app calls it (Umeng is not served here); it logs what it is given and sends nothing.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    private const val TAG = "MobclickAgent"

    enum class EScenarioType { E_DUM_NORMAL }

    @JvmStatic
    fun setScenarioType(context: Context, type: EScenarioType) {
        Log.d(TAG, "scenario $type")
    }

    @JvmStatic
    fun onEvent(context: Context, eventId: String) {
        Log.d(TAG, "event $eventId")
    }

    @JvmStatic
    fun onEvent(context: Context, eventId: String, map: Map<String, String>) {
        Log.d(TAG, "event $eventId $map")
    }

    @JvmStatic
    fun onEventValue(context: Context, eventId: String, map: Map<String, String>, value: Int) {
        Log.d(TAG, "event $eventId $map value=$value")
    }

    @JvmStatic
    fun reportError(context: Context, error: Throwable) {
        Log.w(TAG, "error report", error)
    }

    @JvmStatic
    fun onResume(context: Context) {
        Log.d(TAG, "resume ${context.javaClass.name}")
    }

    @JvmStatic
    fun onPause(context: Context) {
        Log.d(TAG, "pause ${context.javaClass.name}")
    }
}
