/*
 * Loads the native library "patch" when the class is first loaded and exposes its native patch
 * call.
 */
package hx.infrastructure.patch

import androidx.annotation.Keep

@Keep
class Patch {

    companion object {

        init {
            System.loadLibrary("patch")
        }
    }

    external fun patch(old: String, new: String, patch: String): Int

}
