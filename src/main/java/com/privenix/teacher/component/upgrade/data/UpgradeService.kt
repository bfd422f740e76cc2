/*
 * Retrofit GET to a full URL given per call, returning the raw body as a Deferred.
 */
package com.privenix.teacher.component.upgrade.data

import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Url

interface UpgradeService {
    @GET
    fun getAsync(@Url url: String): Deferred<ResponseBody>
}
