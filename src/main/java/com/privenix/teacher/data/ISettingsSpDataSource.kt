/*
 * Exposes read-only settings: an AI-detection flag and an optional base URL.
 */
package com.privenix.teacher.data

interface ISettingsSpDataSource {
    val isEnableAIDetect: Boolean

    val customBaseUrl: String?
}
