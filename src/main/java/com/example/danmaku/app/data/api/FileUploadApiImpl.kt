/*
 * Implements FileUploadApi by delegating to a Retrofit proxy of that same interface. The proxy is
 * built once per instance on the shared OkHttp client, with a Gson converter for the reply body.
 */
package com.example.danmaku.app.data.api

import com.example.danmaku.app.data.model.UploadResult
import com.example.danmaku.network.OkHttpClientProvider
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class FileUploadApiImpl : FileUploadApi {
    private val baseUrl = "https://api-host.example/api/"
    private val okHttpClient: OkHttpClient = OkHttpClientProvider.client
    
    private val uploadApi: FileUploadApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(FileUploadApi::class.java)

    override suspend fun uploadUserDanmakuFile(
        file: MultipartBody.Part,
        filename: RequestBody
    ): Response<UploadResult> {
        // Passes both parts through unchanged. HTTP error codes come back inside the Response
        // rather than as exceptions, so callers must check isSuccessful.
        return uploadApi.uploadUserDanmakuFile(file, filename)
    }
}
