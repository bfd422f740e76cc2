/*
 * Exposes the SharedPreferences that the delegate properties read and write.
 */
package hx.infrastructure.android.content

import android.content.SharedPreferences

interface SharedPreferencesHolder {
    val sp: SharedPreferences
}
