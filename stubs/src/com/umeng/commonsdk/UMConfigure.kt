// Stand-in for Umeng's common SDK (UMConfigure) as this app calls it (Umeng is not served here); it only logs, nothing is sent.
package com.umeng.commonsdk

import android.content.Context
import android.util.Log

object UMConfigure {
    const val DEVICE_TYPE_PHONE = 1

    @JvmStatic
    fun init(context: Context, appKey: String?, channel: String?, deviceType: Int, pushSecret: String?) {
        Log.i("UMConfigure", "init appKey=$appKey channel=$channel deviceType=$deviceType push=${pushSecret != null} (stand-in: nothing is sent)")
    }
}
