/*
 * Entry screen that routes on first creation: a coroutine reads the stored user and opens the task
 * home if its key is non-empty, otherwise the login page.
 */
package com.cyvetor

import android.os.Bundle
import com.privenix.teacher.base.BaseActivity
import com.privenix.teacher.component.upgrade.UpgradeUtils
import com.privenix.teacher.data.IUserRepository
import hx.infrastructure.util.isEmpty
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

class MainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A non-null bundle means the activity is being recreated, so returning here skips both
        // the routing and the upgrade binding.
        if (savedInstanceState != null) {
            return
        }

        launch {
            val userRepository: IUserRepository by inject()
            val user = userRepository.user
            if (!user?.key.isEmpty()) {
                router.route("/task/home")
            } else {
                router.route("/user/login")
            }
        }
        UpgradeUtils.bindLifecycle(this, "com.cyvetor.fileprovider")
    }
}
