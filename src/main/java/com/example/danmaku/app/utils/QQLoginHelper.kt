/*
 * Wraps the Tencent QQ SDK for login. initQQ creates a Tencent instance, and requestQQLogin checks
 * that the QQ client is installed before starting login with the get_simple_userinfo scope. The
 * remaining methods look up or store the app ID and app key. Login needs an instance from initQQ,
 * which in turn needs an app ID such as the one getQQAppId returns. Errors at each step are logged
 * and turned into null or false instead of being thrown. Lookups try manifest meta-data first,
 * then the "app_config" preferences, and finally a built-in literal.
 */
package com.example.danmaku.app.utils

import android.app.Activity
import android.content.Context
import android.util.Log
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent

/**
 * QQ登录工具类
 * 提供QQ SDK初始化和登录请求功能
 */
object QQLoginHelper {
    
    private const val TAG = "QQLoginHelper"
    
    /**
     * 初始化QQ SDK
     * @param context 应用上下文
     * @param appId QQ应用ID
     * @return Tencent实例，如果初始化失败则返回null
     */
    fun initQQ(context: Context, appId: String): Tencent? {
        return try {
            // An empty ID returns null before the SDK is touched; this return leaves the try
            // expression with that value.
            if (appId.isEmpty()) {
                Log.e(TAG, "QQ AppID为空，无法初始化SDK")
                return null
            }
            
            // 传入Activity时直接使用，否则使用Application上下文
            val actualContext = if (context is android.app.Activity) {
                context
            } else {
                context.applicationContext
            }
            
            val tencent = Tencent.createInstance(appId, actualContext)
            Log.d(TAG, "QQ SDK初始化成功，AppID: $appId, Context类型: ${actualContext.javaClass.simpleName}")
            tencent
        } catch (e: Exception) {
            Log.e(TAG, "初始化QQ SDK异常", e)
            null
        }
    }
    
    /**
     * 请求QQ登录权限
     * @param activity Activity实例
     * @param tencent Tencent实例
     * @param listener QQ登录回调监听器
     * @return 是否成功发起登录请求
     */
    fun requestQQLogin(
        activity: Activity,
        tencent: Tencent?,
        listener: IUiListener
    ): Boolean {
        // A null instance, such as one from a failed initQQ, fails fast without calling the SDK.
        if (tencent == null) {
            Log.e(TAG, "QQ SDK未初始化，Tencent实例为null")
            return false
        }
        
        return try {
            Log.d(TAG, "========== 开始QQ登录流程 ==========")
            
            // 先检查QQ是否安装
            var isQQInstalled = false
            // An exception while checking leaves isQQInstalled false, so it is handled the same as
            // QQ not being installed and login is not attempted.
            try {
                isQQInstalled = tencent.isQQInstalled(activity)
                Log.d(TAG, "QQ客户端安装状态检查: $isQQInstalled")
            } catch (e: Exception) {
                Log.e(TAG, "检查QQ安装状态异常", e)
                e.printStackTrace()
            }
            
            if (!isQQInstalled) {
                Log.e(TAG, "未安装QQ客户端，无法进行QQ登录")
                return false
            }
            
            Log.d(TAG, "QQ客户端已安装，准备调用tencent.login()...")
            Log.d(TAG, "Activity: ${activity.javaClass.simpleName}")
            Log.d(TAG, "Scope: get_simple_userinfo")
            Log.d(TAG, "Listener: ${listener.javaClass.simpleName}")
            
            // 调用QQ SDK登录方法
            try {
                tencent.login(activity, "get_simple_userinfo", listener)
                Log.d(TAG, "tencent.login()调用成功，应该会跳转到QQ应用")
                Log.d(TAG, "如果未跳转，请检查：")
                Log.d(TAG, "  1. QQ开放平台的包名和签名配置是否正确")
                Log.d(TAG, "  2. QQ开放平台的权限是否已审核通过")
                Log.d(TAG, "  3. AndroidManifest中的Activity配置是否正确")
                Log.d(TAG, "==================================")
                // True only means login() returned without throwing; the login result arrives
                // later through listener.
                true
            } catch (e: Exception) {
                Log.e(TAG, "tencent.login()调用时发生异常", e)
                e.printStackTrace()
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "发起QQ登录异常", e)
            e.printStackTrace()
            false
        }
    }
    
    /**
     * 获取QQ AppID
     * 依次从meta-data、SharedPreferences读取，均未配置时返回默认AppID
     * @param context 应用上下文
     * @return QQ AppID
     */
    fun getQQAppId(context: Context): String {
        // 方法1: 从AndroidManifest.xml的meta-data中读取
        try {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                android.content.pm.PackageManager.GET_META_DATA
            )
            val qqAppId = appInfo.metaData?.getString("qq_app_id")
            // A null or empty value, or one equal to the literal "YOUR_QQ_APP_ID", counts as unset
            // and falls through to the preferences.
            if (!qqAppId.isNullOrEmpty() && qqAppId != "YOUR_QQ_APP_ID") {
                return qqAppId
            }
        } catch (e: Exception) {
            // A failed lookup is logged and the preferences are tried next instead of aborting.
            Log.e(TAG, "从meta-data读取QQ AppID失败", e)
        }
        
        // 方法2: 从SharedPreferences读取
        val prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
        // A missing key yields the empty default, which the next check treats as unset.
        val storedAppId = prefs.getString("qq_app_id", "")
        if (!storedAppId.isNullOrEmpty() && storedAppId != "YOUR_QQ_APP_ID") {
            return storedAppId
        }
        
        // 方法3: 使用默认AppID
        Log.w(TAG, "未找到QQ AppID配置，使用默认AppID")
        return "YOUR_DEFAULT_QQ_APP_ID"
    }
    
    /**
     * 保存QQ AppID到SharedPreferences
     * @param context 应用上下文
     * @param appId QQ应用ID
     */
    fun saveQQAppId(context: Context, appId: String) {
        val prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
        // This writes where getQQAppId's second step reads, but a usable meta-data value still
        // takes precedence over it.
        prefs.edit().putString("qq_app_id", appId).apply()
    }
    
    /**
     * 获取QQ APP Key
     * 从AndroidManifest.xml的meta-data中读取，或从SharedPreferences读取
     * @param context 应用上下文
     * @return QQ APP Key，如果未配置则返回默认APP Key
     */
    fun getQQAppKey(context: Context): String? {
        // 方法1: 从AndroidManifest.xml的meta-data中读取
        try {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                android.content.pm.PackageManager.GET_META_DATA
            )
            val qqAppKey = appInfo.metaData?.getString("qq_app_key")
            // This follows the same fallthrough as the app ID, using the "YOUR_QQ_APP_KEY"
            // literal. Unlike getQQAppId, reaching the built-in default logs no warning. Every
            // path returns a non-null string even though the return type is nullable.
            if (!qqAppKey.isNullOrEmpty() && qqAppKey != "YOUR_QQ_APP_KEY") {
                return qqAppKey
            }
        } catch (e: Exception) {
            Log.e(TAG, "从meta-data读取QQ APP Key失败", e)
        }
        
        // 方法2: 从SharedPreferences读取
        val prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
        val storedAppKey = prefs.getString("qq_app_key", "")
        if (!storedAppKey.isNullOrEmpty() && storedAppKey != "YOUR_QQ_APP_KEY") {
            return storedAppKey
        }
        
        // 方法3: 使用默认APP Key
        return "YOUR_DEFAULT_QQ_APP_KEY"
    }
    
    /**
     * 保存QQ APP Key到SharedPreferences
     * @param context 应用上下文
     * @param appKey QQ应用APP Key
     */
    fun saveQQAppKey(context: Context, appKey: String) {
        val prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
        // getQQAppKey reads this back only when the meta-data key is absent, empty or equal to the
        // literal it skips.
        prefs.edit().putString("qq_app_key", appKey).apply()
    }
}
