package com.example.danmaku.app.data.Repository

import android.util.Log

import com.example.danmaku.app.data.model.Result

import java.io.File
import java.io.IOException

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

/**
 * 上传头像
 */
suspend fun UserInfoRepository.uploadAvatar(filePath: String): Result<String> {
        return try {
            // 检查文件是否存在且大小是否合规
            val file = File(filePath)

            // 验证文件
            if (!file.exists()) {
                return Result.Error(IOException("头像文件不存在"))
            }

            // 检查文件大小是否超过2M限制
            if (file.length() > 2 * 1024 * 1024) {
                return Result.Error(IOException("头像不能超过2M"))
            }

            // 创建请求体
            val mediaType = "image/*".toMediaTypeOrNull()
            val requestFile = file.asRequestBody(mediaType)
            val filePart = MultipartBody.Part.createFormData(
                "file",
                file.name,
                requestFile
            )

            // 上传头像
            val response = authApi.uploadAvatarImage(filePart)

            // 处理响应
            if (response.code == 200) {
                // 成功上传，返回头像URL
                val avatarUrl = response.data?.url
                if (!avatarUrl.isNullOrBlank()) {
                    Result.Success(avatarUrl)
                } else {
                    Result.Error(IOException("头像上传成功但未返回URL"))
                }
            } else {
                // 上传失败，返回错误信息
                Result.Error(IOException(response.message))
            }
        } catch (e: Exception) {
            // 记录日志
            Log.e("UserInfoRepository", "上传头像失败", e)
            Result.Error(IOException("上传头像失败", e))
        }
}
