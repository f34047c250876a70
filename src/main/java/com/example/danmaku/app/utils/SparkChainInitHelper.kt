/*
 * Holds process-wide SparkChain SDK setup. initSDK() reads the app ID, key and secret from string
 * resources, builds a config and initializes the SDK singleton, recording success in a flag.
 * isSDKInitialized() reports that flag, uninitSDK() clears it, and SparkChainASRHelper.init()
 * calls initSDK() whenever the flag is false.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.util.Log
import com.example.danmaku.R
import com.iflytek.sparkchain.core.SparkChain
import com.iflytek.sparkchain.core.SparkChainConfig

/**
 * SparkChain SDK初始化辅助类
 * 负责SparkChain SDK的初始化和配置
 */
object SparkChainInitHelper {
    
    private const val TAG = "SparkChainInitHelper"
    /**
     * Set only when SDK init returns 0 and cleared by uninitSDK(); a failed attempt leaves it
     * false, so the next call retries.
     */
    private var isInitialized = false

    /**
     * 初始化SparkChain SDK
     */
    fun initSDK(context: Context): Boolean {
        // Repeat calls return true without touching the SDK again.
        if (isInitialized) {
            Log.w(TAG, "SparkChain SDK已经初始化过了")
            return true
        }

        return try {
            Log.d(TAG, "开始初始化SparkChain SDK...")
            println("🔧 开始初始化SparkChain SDK...")

            // 从资源文件获取配置
            val appId = context.getString(R.string.sparkchain_app_id)
            val apiKey = context.getString(R.string.sparkchain_api_key)
            val apiSecret = context.getString(R.string.sparkchain_api_secret)

            // Only the app ID is logged in the clear; the key and secret are masked.
            Log.d(TAG, "AppID: $appId")
            Log.d(TAG, "API Key: ***")
            Log.d(TAG, "API Secret: ***")

            // 构建SparkChain配置
            val coreConfig = SparkChainConfig.builder()
                .appID(appId)
                .apiKey(apiKey)
                .apiSecret(apiSecret)
                .logLevel(666)

            // 初始化SDK
            val retCode = SparkChain.getInst().init(context.applicationContext, coreConfig)
            
            // init receives the application context rather than the caller's own context. A return
            // of 0 is success; any other code is logged and returned as false with the flag left
            // unset.
            if (retCode == 0) {
                isInitialized = true
                Log.i(TAG, "✅ SparkChain SDK初始化成功")
                println("✅ SparkChain SDK初始化成功")
                true
            } else {
                Log.e(TAG, "❌ SparkChain SDK初始化失败，错误码: $retCode")
                println("❌ SparkChain SDK初始化失败，错误码: $retCode")
                false
            }

        } catch (e: Exception) {
            Log.e(TAG, "SparkChain SDK初始化异常", e)
            println("❌ SparkChain SDK初始化异常: ${e.message}")
            false
        }
    }

    /**
     * 检查SDK是否已初始化
     */
    fun isSDKInitialized(): Boolean {
        return isInitialized
    }

    /**
     * 反初始化SDK
     */
    fun uninitSDK() {
        // Does nothing when not initialized; if unInit throws, the flag stays true.
        try {
            if (isInitialized) {
                Log.d(TAG, "反初始化SparkChain SDK...")
                println("🧹 反初始化SparkChain SDK...")
                SparkChain.getInst().unInit()
                isInitialized = false
                Log.d(TAG, "SparkChain SDK反初始化完成")
                println("🧹 SparkChain SDK反初始化完成")
            }
        } catch (e: Exception) {
            Log.e(TAG, "SparkChain SDK反初始化异常", e)
        }
    }
}
