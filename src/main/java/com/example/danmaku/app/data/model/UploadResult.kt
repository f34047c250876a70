/*
 * Models an upload reply whose nested data may carry a URL.
 */
package com.example.danmaku.app.data.model

// 上传结果数据结构
data class UploadResult(
    val code: Int,
    val message: String,
    val data: UploadData?
) {
    data class UploadData(
        val url: String?
    )
}
