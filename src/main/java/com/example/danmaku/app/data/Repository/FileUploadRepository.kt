/*
 * Uploads a local file and a danmaku id as one multipart request through AuthApiImpl. It returns
 * the API's reply wrapped in Result.Success, or any thrown exception wrapped in Result.Error.
 */
package com.example.danmaku.app.data.Repository

import android.util.Log
import com.example.danmaku.app.data.api.AuthApiImpl
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.data.model.UploadResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class FileUploadRepository(private val authApiImpl: AuthApiImpl ) {

    suspend fun uploadFile(filePath: String, danmakuId: String): Result<UploadResult> {
        // The file access and the network call run on the IO dispatcher, so callers can invoke
        // this from the main thread.
        return withContext(Dispatchers.IO) {
            try {
                val file = File(filePath)
                val requestFile = file.asRequestBody("application/octet-stream".toMediaTypeOrNull())
                // The form part is named "file" and carries the file's own name, while the danmaku
                // id travels as a separate plain-text part.
                val body = MultipartBody.Part.createFormData("file", file.name, requestFile)
                Log.d("filesize", "${file.length()}")
                val danmakuIdBody = danmakuId.toRequestBody("text/plain".toMediaTypeOrNull())
                val result = authApiImpl.uploadUserDanmakuFile(body, danmakuIdBody)
                Result.Success(result)
            } catch (e: Exception) {
                // Failures reading the file or sending the request are returned instead of thrown,
                // so callers check the Result type rather than catching.
                Result.Error(e)
            }
        }
    }
}
