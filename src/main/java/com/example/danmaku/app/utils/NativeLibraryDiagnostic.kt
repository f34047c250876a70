/*
 * Writes a logcat report on the device's CPU ABIs, the files in the app's native library
 * directory, whether the spark and SparkChain native libraries load, and the library search paths.
 * diagnose runs four private checks in that order, and each check catches its own failures so the
 * later ones still run. isArchitectureSupported and getRecommendedArchitecture answer from
 * Build.SUPPORTED_ABIS without logging.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File

/**
 * Native库诊断工具
 * 用于检查设备架构支持和Native库加载状态
 */
object NativeLibraryDiagnostic {
    
    private const val TAG = "NativeLibDiagnostic"
    
    /**
     * 诊断设备架构和Native库状态
     */
    fun diagnose(context: Context) {
        Log.d(TAG, "========== Native库诊断开始 ==========")
        
        // 1. 检查设备架构
        logDeviceArchitecture()
        
        // 2. 检查APK中的Native库
        checkNativeLibrariesInApk(context)
        
        // 3. 测试库文件加载
        testLibraryLoading()
        
        // 4. 检查库文件路径
        checkLibraryPaths(context)
        
        Log.d(TAG, "========== Native库诊断结束 ==========")
    }
    
    /**
     * 记录设备架构信息
     */
    private fun logDeviceArchitecture() {
        Log.d(TAG, "设备架构信息:")
        Log.d(TAG, "  CPU_ABI: ${Build.CPU_ABI}")
        Log.d(TAG, "  CPU_ABI2: ${Build.CPU_ABI2}")
        Log.d(TAG, "  SUPPORTED_ABIS: ${Build.SUPPORTED_ABIS.joinToString(", ")}")
        Log.d(TAG, "  SUPPORTED_32_BIT_ABIS: ${Build.SUPPORTED_32_BIT_ABIS.joinToString(", ")}")
        Log.d(TAG, "  SUPPORTED_64_BIT_ABIS: ${Build.SUPPORTED_64_BIT_ABIS.joinToString(", ")}")
    }
    
    /**
     * 检查APK中包含的Native库
     */
    private fun checkNativeLibrariesInApk(context: Context) {
        Log.d(TAG, "检查APK中的native库:")
        
        try {
            val nativeLibraryDir = context.applicationInfo.nativeLibraryDir
            Log.d(TAG, "  Native库目录: $nativeLibraryDir")
            
            // 检查应用的native库目录
            val nativeDir = File(nativeLibraryDir)
            if (nativeDir.exists() && nativeDir.isDirectory) {
                // listFiles gives null on an I/O error, while an empty directory gives an empty
                // array, so in that case only the heading line is logged and no file rows follow.
                val files = nativeDir.listFiles()
                if (files != null) {
                    Log.d(TAG, "  找到的库文件:")
                    files.forEach { file ->
                        Log.d(TAG, "    ${file.name} (${file.length()} bytes)")
                    }
                } else {
                    Log.w(TAG, "  Native库目录为空")
                }
            } else {
                Log.w(TAG, "  Native库目录不存在")
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "检查APK中的native库失败", e)
        }
    }
    
    /**
     * 测试库文件加载
     */
    private fun testLibraryLoading() {
        Log.d(TAG, "测试库文件加载:")
        
        val libraries = listOf("spark", "SparkChain")
        
        libraries.forEach { libName ->
            try {
                // System.loadLibrary maps the name to lib<name>.so and the load is real, so a
                // library that loads here stays loaded for the process and later loadLibrary calls
                // for it do not load it again.
                System.loadLibrary(libName)
                Log.i(TAG, "  ✓ $libName 加载成功")
            } catch (e: UnsatisfiedLinkError) {
                Log.e(TAG, "  ✗ $libName 加载失败: ${e.message}")
            } catch (e: Exception) {
                Log.e(TAG, "  ✗ $libName 加载异常", e)
            }
        }
    }
    
    /**
     * 检查库文件路径
     */
    private fun checkLibraryPaths(context: Context) {
        Log.d(TAG, "检查库文件路径:")
        
        try {
            // 检查系统库路径
            val systemLibPath = System.getProperty("java.library.path")
            Log.d(TAG, "  java.library.path: $systemLibPath")
            
            // 检查LD_LIBRARY_PATH环境变量
            val ldLibraryPath = System.getenv("LD_LIBRARY_PATH")
            Log.d(TAG, "  LD_LIBRARY_PATH: $ldLibraryPath")
            
        } catch (e: Exception) {
            Log.e(TAG, "检查库文件路径失败", e)
        }
    }
    
    /**
     * 检查设备是否支持指定架构
     */
    fun isArchitectureSupported(architecture: String): Boolean {
        return Build.SUPPORTED_ABIS.contains(architecture)
    }
    
    /**
     * 获取推荐的架构
     */
    fun getRecommendedArchitecture(): String {
        // The preference order is fixed here rather than taken from the device, so for
        // SUPPORTED_ABIS [x86_64, x86, arm64-v8a] this returns arm64-v8a. If none of the four
        // names is present, the device's first ABI is used, and unknown is returned only for an
        // empty array.
        return when {
            Build.SUPPORTED_ABIS.contains("arm64-v8a") -> "arm64-v8a"
            Build.SUPPORTED_ABIS.contains("armeabi-v7a") -> "armeabi-v7a"
            Build.SUPPORTED_ABIS.contains("x86_64") -> "x86_64"
            Build.SUPPORTED_ABIS.contains("x86") -> "x86"
            else -> Build.SUPPORTED_ABIS.firstOrNull() ?: "unknown"
        }
    }
}
