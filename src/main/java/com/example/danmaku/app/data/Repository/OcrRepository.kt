/*
 * Turns a bitmap into cleaned text: recognizeThisImage runs OcrApiImpl.performOcr on the IO
 * dispatcher, then cleanRecognizedText trims the result, strips counters, timecodes and player
 * labels, and collapses whitespace. One shared instance is created lazily through getInstance.
 */
package com.example.danmaku.app.data.Repository

import android.graphics.Bitmap
import com.example.danmaku.app.data.api.OcrApiImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OcrRepository private constructor(
    private val ocrApiImpl: OcrApiImpl = OcrApiImpl.Companion.getInstance() //默认实现
) {

    suspend fun recognizeThisImage(bitmap: Bitmap): String = withContext(Dispatchers.IO) {
        val rawText = ocrApiImpl.performOcr(bitmap)
        cleanRecognizedText(rawText)
    }

    /**
     * 伴生对象（类似静态成员）
     */
    companion object {

        @Volatile//多线程下共享该字段，保证可见性和有序性
        private var instance: OcrRepository? = null//在companion object中定义的变量为静态了该类可以直接在OcrRepository上调用

        /**
         * 单例获取方法
         */
        fun getInstance(
            ocrApiImpl: OcrApiImpl): OcrRepository {
            // The ocrApiImpl argument matters only on the first call; once instance is set, later
            // arguments are ignored.
            return instance ?: synchronized(this) {//如果第一步执行为真直接赋值给instance如果为空使用双重检查锁保证避免多次创建
                instance ?: OcrRepository(ocrApiImpl).also { //创建对象实例
                                    instance = it }
            }
        }

    }

    /**
     * 清洗识别文本
     */
    suspend fun cleanRecognizedText(text: String): String = withContext(Dispatchers.IO) {
        // Trim, remove interface text, then collapse whitespace and trim again, because removals
        // leave gaps; e.g. " 3人正在看 你好 " becomes "3人正在看 你好", then " 你好", then "你好".
        var cleaned = text.trim()

        // 清洗B站常见干扰文本
        cleaned = removeBilibiliInterference(cleaned)

        // 合并多个空格为一个空格
        cleaned = cleaned.replace(Regex("\\s+"), " ")

        cleaned.trim()
    }

    /**
     * 移除B站界面常见文本
     */
    private fun removeBilibiliInterference(text: String): String {
        var cleaned = text

        // 移除人数统计信息
        cleaned = cleaned.replace(Regex("\\d+人正在看"), "")
        // Matches "uid" with an optional full-width or ASCII colon, e.g. "uid：123" or "uid123";
        // matching is case-sensitive, so "UID:123" stays.
        cleaned = cleaned.replace(Regex("uid[：:]?\\d+"), "")
        cleaned = cleaned.replace(Regex("\\d+人在线"), "")
        cleaned = cleaned.replace(Regex("\\d+在线"), "")

        // 移除直播相关文本
        cleaned = cleaned.replace(Regex("正在直播"), "")
        cleaned = cleaned.replace(Regex("直播中"), "")
        cleaned = cleaned.replace(Regex("播放量\\d+"), "")
        cleaned = cleaned.replace(Regex("\\d+次播放"), "")
        // "3万次播放" escapes the previous pattern because 万 sits between the digits and 次.
        cleaned = cleaned.replace(Regex("\\d+万次播放"), "")

        // 移除互动按钮文本
        cleaned = cleaned.replace(Regex("点赞\\d+"), "")
        cleaned = cleaned.replace(Regex("投币\\d+"), "")
        cleaned = cleaned.replace(Regex("收藏\\d+"), "")
        cleaned = cleaned.replace(Regex("\\d+点赞"), "")
        cleaned = cleaned.replace(Regex("\\d+投币"), "")
        cleaned = cleaned.replace(Regex("\\d+收藏"), "")

        // 移除视频信息文本
        cleaned = cleaned.replace(Regex("\\d{1,2}:\\d{2}(:\\d{2})?"), "") // 时间码
        cleaned = cleaned.replace("弹幕设置", "")
        cleaned = cleaned.replace("关闭弹幕", "")
        cleaned = cleaned.replace("打开弹幕", "")
        cleaned = cleaned.replace("发送弹幕", "")
        cleaned = cleaned.replace("全屏", "")
        cleaned = cleaned.replace("倍速", "")
        cleaned = cleaned.replace("画质", "")
        cleaned = cleaned.replace("音量", "")
        // Compound labels are removed first; removing "设置" before "弹幕设置" would leave "弹幕" behind.
        cleaned = cleaned.replace("设置", "")
        cleaned = cleaned.replace("更多", "")
        cleaned = cleaned.replace("分享", "")
        cleaned = cleaned.replace("下载", "")

        // 合并连续的空白
        cleaned = cleaned.replace(Regex("\\s+"), " ")

        return cleaned.trim()
    }
}
