/*
 * Builds a Retrofit instance on an OkHttp client with fixed timeouts and no response cache. It
 * reads bodies with Gson and returns calls as coroutine Deferred values.
 */
package com.privenix.teacher.net

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitFactory {
    /**
     * A null baseUrl falls back to a fixed default. Writes may take 30 seconds, three times the
     * connect and read limits.
     */
    fun create(baseUrl: String?): Retrofit {
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .cache(null)
            .build()

        return Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl ?: "https://console.backend.example/manager/")
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    }
}
