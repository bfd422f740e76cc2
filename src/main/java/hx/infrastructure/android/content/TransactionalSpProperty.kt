/*
 * Provides Int, Long and String property delegates for a TransactionalSpHolder. Reads go straight
 * to the stored preferences, but writes are only queued. Each set adds an editor action to the
 * calling thread's queue and creates and registers that queue on first use. Nothing is stored
 * until the holder's commit runs the actions. A read after a set but before commit still returns
 * the old stored value. The key is the given key or the property name.
 */
package hx.infrastructure.android.content

import android.content.SharedPreferences
import java.util.LinkedList
import kotlin.reflect.KProperty

sealed class TransactionalSpProperty<T> {
    class Int(
        private val key: kotlin.String? = null,
        private val default: kotlin.Int = 0
    ) : TransactionalSpProperty<kotlin.Int>() {
        operator fun getValue(
            thisRef: TransactionalSpHolder,
            property: KProperty<*>
        ): kotlin.Int =
            thisRef.sp.getInt(key ?: property.name, default)

        operator fun setValue(
            thisRef: TransactionalSpHolder,
            property: KProperty<*>,
            value: kotlin.Int
        ) {
            // A thread with no queue yet, which includes the moment after commit removed it, gets
            // a new LinkedList stored in the ThreadLocal.
            val list = thisRef.modifyList.get()
                ?: LinkedList<(SharedPreferences.Editor) -> Unit>().also {
                    thisRef.modifyList.set(it)
                }
            // The key and value are captured now. If one key is set twice, both puts queue and the
            // later one wins at commit.
            list.add {
                it.putInt(key ?: property.name, value)
            }
        }
    }

    class Long(
        val key: kotlin.String? = null,
        private val default: kotlin.Long = 0L
    ) : TransactionalSpProperty<kotlin.Long>() {
        operator fun getValue(
            thisRef: TransactionalSpHolder,
            property: KProperty<*>
        ): kotlin.Long =
            thisRef.sp.getLong(key ?: property.name, default)

        operator fun setValue(
            thisRef: TransactionalSpHolder,
            property: KProperty<*>,
            value: kotlin.Long
        ) {
            val list = thisRef.modifyList.get()
                ?: LinkedList<(SharedPreferences.Editor) -> Unit>().also {
                    thisRef.modifyList.set(it)
                }
            list.add {
                it.putLong(key ?: property.name, value)
            }
        }
    }

    class String(
        private val key: kotlin.String? = null,
        private val default: kotlin.String = ""
    ) : TransactionalSpProperty<kotlin.String>() {
        operator fun getValue(
            thisRef: TransactionalSpHolder,
            property: KProperty<*>
        ): kotlin.String =
            thisRef.sp.getString(key ?: property.name, default)!!

        operator fun setValue(
            thisRef: TransactionalSpHolder,
            property: KProperty<*>,
            value: kotlin.String
        ) {
            val list = thisRef.modifyList.get()
                ?: LinkedList<(SharedPreferences.Editor) -> Unit>().also {
                    thisRef.modifyList.set(it)
                }
            list.add {
                it.putString(key ?: property.name, value)
            }
        }
    }
}
