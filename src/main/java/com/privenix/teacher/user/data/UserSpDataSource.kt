/*
 * Stores the user's profile as separate SharedPreferences entries, one delegated property per
 * field, and rebuilds a UserInfo from them on each read. Assigning userInfo writes every field
 * through TransactionalSpProperty delegates and then calls commit().
 */
package com.privenix.teacher.user.data

import android.content.SharedPreferences
import com.privenix.teacher.domain.UserInfo
import hx.infrastructure.android.content.TransactionalSpHolder
import hx.infrastructure.android.content.TransactionalSpProperty
import java.util.Queue

class UserSpDataSource(override val sp: SharedPreferences) : TransactionalSpHolder {
    /**
     * Per-thread queue of pending editor actions required by TransactionalSpHolder.
     */
    override val modifyList: ThreadLocal<Queue<(SharedPreferences.Editor) -> Unit>> = ThreadLocal()
    var userInfo: UserInfo
        get() = UserInfo(expire, key, avatarUrl, cellphone, gid, name, type)
        set(value) {
            expire = value.expire
            key = value.key
            // A null avatarUrl or name is stored as "", so reading userInfo back returns "" rather
            // than null.
            avatarUrl = value.avatarUrl ?: ""
            cellphone = value.cellphone
            gid = value.gid
            name = value.name ?: ""
            type = value.type
            commit()
        }

    private var expire: Long by TransactionalSpProperty.Long()
    private var key: String by TransactionalSpProperty.String()
    private var avatarUrl: String by TransactionalSpProperty.String()
    private var cellphone: String by TransactionalSpProperty.String()
    private var gid: Long by TransactionalSpProperty.Long()
    private var name: String by TransactionalSpProperty.String()
    private var type: Int by TransactionalSpProperty.Int()

    /**
     * clear() wipes every key in this SharedPreferences file, and commit() writes synchronously.
     */
    fun clearUserInfo() {
        sp.edit().clear().commit()
    }
}
