/*
 * Retrofit declaration of a multipart POST that sends one file part plus an up_filename text part.
 * It returns the raw Response, with its body parsed into UploadResult.
 */
package com.example.danmaku.app.data.api

import com.example.danmaku.app.data.model.UploadResult
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface FileUploadApi {
    @Multipart
    @POST("/dialogue/app_upload_files/")
    suspend fun uploadUserDanmakuFile(
        @Part file: MultipartBody.Part,
        @Part("up_filename") filename: RequestBody
    ): Response<UploadResult>
}
