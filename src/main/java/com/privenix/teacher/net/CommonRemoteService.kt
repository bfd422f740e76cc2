/*
 * Declares a Retrofit multipart POST that sends a project field with PCM and MP3 parts. The @Url
 * parameter replaces the base URL, and the Deferred resolves to an UploadResponse.
 */
package com.privenix.teacher.net

import kotlinx.coroutines.Deferred

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Url

interface CommonRemoteService {

    @Multipart
    @POST
    fun uploadAsync(
        @Url url: String = "https://up.storage.example/upload",
        @Part("project") project: RequestBody,
        @Part pcmBody: MultipartBody.Part,
        @Part mp3Body: MultipartBody.Part
    ): Deferred<UploadResponse>
}
