/*
 * Adds a null-accepting isEmpty to String? through TextUtils.isEmpty.
 */
package hx.infrastructure.util

import android.text.TextUtils

/**
 * 判断字符串是否为空（null 或长度为 0）
 */
fun String?.isEmpty(): Boolean {
    return TextUtils.isEmpty(this)
}
