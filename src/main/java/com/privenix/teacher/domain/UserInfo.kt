/*
 * Plain user record in which only avatarUrl and name may be null.
 */
package com.privenix.teacher.domain

class UserInfo(
    val expire: Long,
    val key: String,
    val avatarUrl: String?,
    val cellphone: String,
    val gid: Long,
    val name: String?,
    val type: Int
) {

}
