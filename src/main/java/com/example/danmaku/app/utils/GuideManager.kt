/*
 * Persists onboarding progress in the private "guide_prefs" preferences as a completion flag and a
 * current step index, which are read and written independently. On a fresh install the flag
 * defaults to false and the step to 0, so the guide shows from the start until markGuideCompleted
 * runs, and resetGuide restores both defaults.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.util.Log

object GuideManager {
    private const val TAG = "GuideManager"
    private const val PREF_NAME = "guide_prefs"
    private const val KEY_GUIDE_COMPLETED = "guide_completed"
    private const val KEY_CURRENT_STEP = "current_guide_step"

    fun shouldShowGuide(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return !prefs.getBoolean(KEY_GUIDE_COMPLETED, false)
    }

    fun getCurrentStep(context: Context): Int {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getInt(KEY_CURRENT_STEP, 0)
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * following getCurrentStep already sees the new step.
     */
    fun saveCurrentStep(context: Context, step: Int) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putInt(KEY_CURRENT_STEP, step)
            .apply()
        Log.d(TAG, "保存引导步骤: $step")
    }

    /**
     * Leaves the saved step as it is; only resetGuide sets it back to 0.
     */
    fun markGuideCompleted(context: Context) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean(KEY_GUIDE_COMPLETED, true)
            .apply()
        Log.d(TAG, "引导已完成")
    }

    fun resetGuide(context: Context) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putBoolean(KEY_GUIDE_COMPLETED, false)
            .putInt(KEY_CURRENT_STEP, 0)
            .apply()
        Log.d(TAG, "引导状态已重置")
    }

    /**
     * True only when PrivacyPolicyManager reports a first launch and the guide has not yet been
     * marked completed.
     */
    fun isFirstLoginAfterGuide(context: Context): Boolean {
        val privacyManager = PrivacyPolicyManager(context)
        return privacyManager.isFirstLaunch() &&
                shouldShowGuide(context)
    }
}
