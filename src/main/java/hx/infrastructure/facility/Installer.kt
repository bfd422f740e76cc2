/*
 * Runs a subclass's doInstall through install, skipping it after one call has completed without
 * throwing.
 */
package hx.infrastructure.facility

abstract class Installer {

    var isInstalled: Boolean = false
        private set

    fun install() {
        if (!isInstalled) {
            doInstall()
            isInstalled = true
        }
    }

    protected abstract fun doInstall()
}
