/*
 * Keeps two flags in the "privacy_policy_prefs" preferences: whether first launch has been marked
 * and whether the privacy policy was agreed. Both read false when absent, so a fresh install
 * counts as a first launch and as not agreed. The mark and reset methods write with apply, which
 * updates the in-memory values at once and saves to disk in the background, so an immediate read
 * sees the new state. Whether the dialog shows depends only on the agreement flag, not on first
 * launch.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * 隐私政策管理器
 * 负责管理隐私政策的弹出逻辑和状态保存
 */
class PrivacyPolicyManager(private val context: Context) {

    companion object {
        private const val TAG = "PrivacyPolicyManager"
        private const val PREF_NAME = "privacy_policy_prefs"
        private const val KEY_FIRST_LAUNCH = "first_launch"
        private const val KEY_PRIVACY_AGREED = "privacy_policy_agreed"
    }

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * 检查是否是首次启动
     */
    fun isFirstLaunch(): Boolean {
        // The stored flag means "already launched", so it is inverted: an absent or false value
        // gives true.
        return !sharedPreferences.getBoolean(KEY_FIRST_LAUNCH, false)
    }

    /**
     * 检查用户是否已同意隐私政策
     */
    fun hasAgreedToPrivacyPolicy(): Boolean {
        return sharedPreferences.getBoolean(KEY_PRIVACY_AGREED, false)
    }

    /**
     * 标记首次启动完成
     */
    fun markFirstLaunch() {
        sharedPreferences.edit()
            .putBoolean(KEY_FIRST_LAUNCH, true)
            .apply()
        Log.d(TAG, "应用首次启动已标记")
    }

    /**
     * 标记用户已同意隐私政策
     */
    fun markPrivacyPolicyAgreed() {
        sharedPreferences.edit()
            .putBoolean(KEY_PRIVACY_AGREED, true)
            .apply()
        Log.d(TAG, "用户已同意隐私政策")
    }

    /**
     * 检查是否需要显示隐私政策弹窗
     * 条件：未同意隐私政策
     */
    fun shouldShowPrivacyPolicy(): Boolean {
        return !hasAgreedToPrivacyPolicy()
    }

    /**
     * 重置隐私政策同意状态
     */
    fun resetPrivacyPolicyAgreement() {
        sharedPreferences.edit()
            .putBoolean(KEY_PRIVACY_AGREED, false)
            .apply()
        Log.d(TAG, "隐私政策同意状态已重置")
    }

    /**
     * 重置首次启动状态
     */
    fun resetFirstLaunch() {
        sharedPreferences.edit()
            .putBoolean(KEY_FIRST_LAUNCH, false)
            .apply()
        Log.d(TAG, "首次启动状态已重置")
    }

    /**
     * 获取隐私政策状态信息
     */
    fun getPrivacyPolicyStatus(): String {
        val firstLaunch = isFirstLaunch()
        val privacyAgreed = hasAgreedToPrivacyPolicy()
        val shouldShow = shouldShowPrivacyPolicy()

        return "首次启动: $firstLaunch, 已同意: $privacyAgreed, 需要显示: $shouldShow"
    }
}
