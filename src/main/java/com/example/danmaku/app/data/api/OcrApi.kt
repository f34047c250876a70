package com.example.danmaku.app.data.api

import android.graphics.Bitmap

/**
 * OCR API接口
 * 提供OCR识别服务
 */
interface OcrApi {
    /**
     * 执行OCR识别
     * @param bitmap 需要识别的图片
     * @return 识别出的文本
     */
    suspend fun performOcr(bitmap: Bitmap): String
}
