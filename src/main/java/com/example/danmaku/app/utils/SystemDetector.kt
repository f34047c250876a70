/*
 * Guesses whether the device runs HarmonyOS from Android system data. isHarmonyOS first reads a
 * fixed list of system properties through a getprop child process, then searches Build.DISPLAY and
 * Build.ID for keywords, and returns false on any exception. getHarmonyOSVersion repeats that
 * test, then reads version properties in a fixed order and falls back to Build.DISPLAY. The object
 * keeps no mutable state, so each call re-runs the checks and spawns new processes.
 */
package com.example.danmaku.app.utils

import android.os.Build
import android.util.Log
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * 系统检测工具类 - 用于鸿蒙系统识别
 */
object SystemDetector {
    
    private const val TAG = "SystemDetector"
    
    // 鸿蒙设备可能的品牌关键字
    private val HARMONY_BRANDS = setOf(
        "huawei", "honor", "华为", "荣耀"
    )
    
    /**
     * 检测当前系统是否为鸿蒙OS
     */
    fun isHarmonyOS(): Boolean {
        // The first check that returns true decides; both checks catch their own exceptions, so
        // this catch is only a backstop.
        try {
            Log.d(TAG, "开始检测系统类型")
            
            // 方法1: 检查系统属性
            if (checkSystemProperties()) {
                Log.d(TAG, "通过系统属性检测到鸿蒙系统")
                return true
            }
            
            // 方法2: 检查版本号特征
            if (checkVersionCharacteristics()) {
                Log.d(TAG, "通过版本特征检测到鸿蒙系统")
                return true
            }
            
            Log.d(TAG, "未检测到鸿蒙系统特征，判断为标准Android")
            return false
            
        } catch (e: Exception) {
            Log.e(TAG, "检测鸿蒙系统时发生异常", e)
            return false
        }
    }
    
    /**
     * 方法1: 检查系统属性
     * 任一属性有值即判断为鸿蒙系统
     */
    private fun checkSystemProperties(): Boolean {
        return try {
            // 鸿蒙系统相关的系统属性
            val harmonyProperties = listOf(
                "hw_sc.build.platform.version",
                "ro.build.version.emui",
                "ro.build.hw_emui_api_level",
                "ro.build.version.harmony",
                "harmony.api.version"
            )
            
            // Each property costs one getprop process; the loop stops at the first non-empty
            // value, so at most five processes are started.
            for (property in harmonyProperties) {
                val value = getSystemProperty(property)
                if (!value.isNullOrEmpty()) {
                    Log.d(TAG, "检测到鸿蒙属性: $property = $value")
                    return true
                }
            }
            
            false
        } catch (e: Exception) {
            Log.e(TAG, "检查系统属性失败", e)
            false
        }
    }
    
    /**
     * 方法2: 检查版本号特征
     * 通过版本字符串中的特殊标识符进行检测
     */
    private fun checkVersionCharacteristics(): Boolean {
        return try {
            val buildDisplay = Build.DISPLAY
            val buildId = Build.ID
            
            // 检查版本字符串中的鸿蒙标识
            val harmonyKeywords = listOf(
                "harmony", "HarmonyOS", "HARMONY",
                "emui", "EMUI"
            )
            
            for (keyword in harmonyKeywords) {
                // Matching ignores case, so the first list entry found in either string decides; a
                // DISPLAY containing "EMUI" matches at "emui".
                if (buildDisplay.contains(keyword, ignoreCase = true) ||
                    buildId.contains(keyword, ignoreCase = true)) {
                    Log.d(TAG, "在版本字符串中发现鸿蒙特征: $keyword")
                    return true
                }
            }
            
            false
        } catch (e: Exception) {
            Log.e(TAG, "检查版本特征失败", e)
            false
        }
    }
    
    /**
     * 方法3: 检查品牌和版本特征
     * 作为辅助检测方法，需要结合品牌和版本进行判断
     */
    private fun checkBrandAndVersion(): Boolean {
        return try {
            // Both values are lowercased so they can be compared with the lowercase and Chinese
            // keywords in HARMONY_BRANDS; e.g. brand "HONOR" becomes "honor" and matches.
            val brand = Build.BRAND.lowercase()
            val manufacturer = Build.MANUFACTURER.lowercase()
            
            // 检查是否为鸿蒙可能的品牌
            val isHarmonyBrand = HARMONY_BRANDS.any { brandKeyword ->
                brand.contains(brandKeyword) || manufacturer.contains(brandKeyword)
            }
            
            if (isHarmonyBrand) {
                // 如果是华为/荣耀设备，进一步检查版本
                val androidVersion = Build.VERSION.SDK_INT
                
                // Q is API level 29; older devices of these brands return false without looking at
                // tags or model.
                if (androidVersion >= Build.VERSION_CODES.Q) {  // Android 10+
                    Log.d(TAG, "华为/荣耀设备，Android版本 $androidVersion，可能为鸿蒙")
                    return checkHarmonyFeatures()
                }
            }
            
            false
        } catch (e: Exception) {
            Log.e(TAG, "检查品牌和版本失败", e)
            false
        }
    }
    
    /**
     * 检查鸿蒙特征
     * 用于进一步确认是否为鸿蒙系统
     */
    private fun checkHarmonyFeatures(): Boolean {
        return try {
            // 检查构建标签中的特征
            val buildTags = Build.TAGS
            // Only Build.TAGS and Build.MODEL are searched, both case-insensitively.
            if (buildTags.contains("harmony", ignoreCase = true) ||
                buildTags.contains("emui", ignoreCase = true)) {
                Log.d(TAG, "在Build.TAGS中发现鸿蒙特征")
                return true
            }
            
            // 检查设备型号中的特征
            val model = Build.MODEL
            if (model.contains("harmony", ignoreCase = true)) {
                Log.d(TAG, "在设备型号中发现鸿蒙特征")
                return true
            }
            
            false
        } catch (e: Exception) {
            Log.e(TAG, "检查鸿蒙特征失败", e)
            false
        }
    }
    
    /**
     * 获取系统属性值
     * 通过getprop命令读取系统属性
     */
    private fun getSystemProperty(key: String): String? {
        var process: Process? = null
        return try {
            // 通过命令行获取系统属性
            process = Runtime.getRuntime().exec("getprop $key")
            // Only the first output line is kept, trimmed; an empty or null result is treated as
            // absent by callers.
            val result = BufferedReader(
                InputStreamReader(process.inputStream)
            ).use { it.readLine()?.trim() }
            // Waits for the process to exit after its output has been read.
            process.waitFor()
            result
        } catch (e: Exception) {
            Log.w(TAG, "无法获取系统属性 $key", e)
            null
        } finally {
            // Runs on success and failure alike, closing the remaining streams and destroying the
            // process so none is left running.
            process?.let {
                runCatching { it.outputStream.close() }
                runCatching { it.errorStream.close() }
                it.destroy()
            }
        }
    }
    
    /**
     * 获取详细的系统信息（用于调试）
     */
    fun getSystemInfo(): String {
        // trimIndent strips the common leading indentation so each line starts at column zero; an
        // exception yields a message string instead of throwing.
        return try {
            """
            系统信息:
            - 品牌: ${Build.BRAND}
            - 制造商: ${Build.MANUFACTURER}
            - 型号: ${Build.MODEL}
            - Android版本: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})
            - 版本显示: ${Build.DISPLAY}
            - 构建ID: ${Build.ID}
            - 标签: ${Build.TAGS}
            """.trimIndent()
        } catch (e: Exception) {
            "获取系统信息失败: ${e.message}"
        }
    }
    
    /**
     * 获取鸿蒙系统版本信息
     * 如果是鸿蒙系统，尝试获取具体版本号
     */
    fun getHarmonyOSVersion(): String? {
        // Runs the full detection again, so this call can start several getprop processes before
        // reading any version.
        if (!isHarmonyOS()) return null
        
        return try {
            // 依次尝试各版本属性，均为空时使用Build.DISPLAY
            val harmonyVersion = getSystemProperty("ro.build.version.harmony")
            if (!harmonyVersion.isNullOrEmpty()) return harmonyVersion

            val emuiVersion = getSystemProperty("ro.build.version.emui")
            // EMUI values get a prefix, e.g. "12.0.0" becomes "EMUI 12.0.0"; the other two sources
            // are returned as read.
            if (!emuiVersion.isNullOrEmpty()) return "EMUI $emuiVersion"

            val platformVersion = getSystemProperty("hw_sc.build.platform.version")
            if (!platformVersion.isNullOrEmpty()) return platformVersion

            Build.DISPLAY
        } catch (e: Exception) {
            Log.e(TAG, "获取鸿蒙版本失败", e)
            Build.DISPLAY
        }
    }
}
