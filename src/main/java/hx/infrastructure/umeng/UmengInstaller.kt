/*
 * Installer subclass whose install step initializes the Umeng SDK as a phone device with the given
 * app key and channel, then sets the normal analytics scenario.
 */
package hx.infrastructure.umeng

import android.app.Application
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import hx.infrastructure.facility.Installer

class UmengInstaller(private val app: Application,
                     private val umengAppKey: String,
                     private val umengChannel: String) : Installer() {

    companion object {}

    override fun doInstall() {
        UMConfigure.init(this.app, umengAppKey, umengChannel, UMConfigure.DEVICE_TYPE_PHONE, null)
        MobclickAgent.setScenarioType(this.app, MobclickAgent.EScenarioType.E_DUM_NORMAL)
    }
}
