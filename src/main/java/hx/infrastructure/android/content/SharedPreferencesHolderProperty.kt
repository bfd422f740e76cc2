/*
 * Provides property delegates that tie an Int, String or Boolean property of a
 * SharedPreferencesHolder to one preference entry. Each get reads from the holder's sp. Each set
 * opens an editor, puts the value and commits, so every assignment is written on its own and at
 * once. The key is the given key or, when that is null, the property's name.
 */
package hx.infrastructure.android.content

import kotlin.reflect.KProperty

sealed class SharedPreferencesHolderProperty<T> {
    /**
     * Example: var count by Int() on a holder uses the key "count", while Int("c") uses "c".
     */
    class Int(
        private val key: kotlin.String? = null,
        private val default: kotlin.Int = 0
    ) : SharedPreferencesHolderProperty<kotlin.Int>() {
        /**
         * Returns default when nothing is stored under the key.
         */
        operator fun getValue(
            thisRef: SharedPreferencesHolder,
            property: KProperty<*>
        ): kotlin.Int = thisRef.sp.getInt(key ?: property.name, default)

        operator fun setValue(
            thisRef: SharedPreferencesHolder,
            property: KProperty<*>,
            value: kotlin.Int
        ) {
            val editor = thisRef.sp.edit()
            editor.putInt(key ?: property.name, value)
            // commit blocks the calling thread until the write ends, and its Boolean result is
            // dropped.
            editor.commit()
        }
    }

    class String(
        private val key: kotlin.String? = null,
        private val default: kotlin.String = ""
    ) : SharedPreferencesHolderProperty<kotlin.String>() {
        operator fun getValue(
            thisRef: SharedPreferencesHolder,
            property: KProperty<*>
        ): kotlin.String = thisRef.sp.getString(key ?: property.name, default)!!

        operator fun setValue(
            thisRef: SharedPreferencesHolder,
            property: KProperty<*>,
            value: kotlin.String
        ) {
            val editor = thisRef.sp.edit()
            editor.putString(key ?: property.name, value)
            editor.commit()
        }
    }

    class Boolean(
        private val key: kotlin.String? = null,
        private val default: kotlin.Boolean = false
    ) : SharedPreferencesHolderProperty<kotlin.Boolean>() {
        operator fun getValue(
            thisRef: SharedPreferencesHolder,
            property: KProperty<*>
        ): kotlin.Boolean =
            thisRef.sp.getBoolean(key ?: property.name, default)

        operator fun setValue(
            thisRef: SharedPreferencesHolder,
            property: KProperty<*>,
            value: kotlin.Boolean
        ) {
            val editor = thisRef.sp.edit()
            editor.putBoolean(key ?: property.name, value)
            editor.commit()
        }
    }
}
