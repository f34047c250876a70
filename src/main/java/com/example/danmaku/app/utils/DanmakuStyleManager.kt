/*
 * Holds a process-wide danmaku style configuration. It loads the configuration lazily from a
 * private preferences file on the first getter that calls ensureLoaded, and writes it back on each
 * updateStyleConfig. Reads go through the cached currentStyleConfig; writes replace it and persist
 * every field except isBold and fontFamily, which live only in memory.
 */
package com.example.danmaku.app.utils

import android.content.Context
import android.graphics.Color
import com.elnonor.util.BaseApplication
import com.example.danmaku.app.data.model.DanmakuStyleConfig

object DanmakuStyleManager {

    private const val PREFS_NAME = "danmaku_settings"
    private const val KEY_FONT_SIZE = "style_font_size"
    private const val KEY_TEXT_COLOR = "style_text_color"
    private const val KEY_TEXT_COLORS = "style_text_colors"
    private const val KEY_SPEED = "style_speed"
    private const val KEY_ALPHA = "style_alpha"
    private const val KEY_TRACK_COUNT = "style_track_count"
    private const val KEY_MAX_ACTIVE_DANMAKU = "style_max_active_danmaku"
    private const val KEY_SEND_INTERVAL = "style_send_interval"

    /**
     * Set before the load is tried, so loading runs at most once per process even when no context
     * is available.
     */
    private var isInitialized = false

    /**
     * In-memory defaults used until a saved configuration is found; the same values serve as the
     * fallbacks in ensureLoaded.
     */
    private var currentStyleConfig = DanmakuStyleConfig(
        fontSize = 12f,
        textColor = Color.WHITE,
        speed = 1.0f,
        alpha = 0.8f,
        isBold = true,
        fontFamily = "default"
    )

    private fun getContext(): Context? {
        return try {
            // Any exception while reaching the application instance yields null, which makes
            // loading and saving do nothing.
            BaseApplication.instance
        } catch (e: Exception) {
            null
        }
    }

    private fun ensureLoaded() {
        if (isInitialized) return
        isInitialized = true
        val ctx = getContext() ?: return
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The font size key marks that a configuration was saved; without it the defaults stay.
        if (!prefs.contains(KEY_FONT_SIZE)) return

        val colorsStr = prefs.getString(KEY_TEXT_COLORS, null)
        // Colors are stored as comma-joined integers; entries that do not parse as Int are
        // dropped.
        val colors = colorsStr?.split(",")?.mapNotNull { it.toIntOrNull() } ?: emptyList()

        currentStyleConfig = DanmakuStyleConfig(
            fontSize = prefs.getFloat(KEY_FONT_SIZE, 12f),
            textColor = prefs.getInt(KEY_TEXT_COLOR, Color.WHITE),
            textColors = colors,
            speed = prefs.getFloat(KEY_SPEED, 1.0f),
            alpha = prefs.getFloat(KEY_ALPHA, 0.8f),
            isBold = currentStyleConfig.isBold,
            fontFamily = currentStyleConfig.fontFamily,
            trackCount = prefs.getInt(KEY_TRACK_COUNT, 4),
            maxActiveDanmaku = prefs.getInt(KEY_MAX_ACTIVE_DANMAKU, 20),
            sendInterval = prefs.getLong(KEY_SEND_INTERVAL, 500L)
        )
    }

    private fun persistConfig(config: DanmakuStyleConfig) {
        val ctx = getContext() ?: return
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            putFloat(KEY_FONT_SIZE, config.fontSize)
            putInt(KEY_TEXT_COLOR, config.textColor)
            putString(KEY_TEXT_COLORS, config.textColors.joinToString(","))
            putFloat(KEY_SPEED, config.speed)
            putFloat(KEY_ALPHA, config.alpha)
            putInt(KEY_TRACK_COUNT, config.trackCount)
            putInt(KEY_MAX_ACTIVE_DANMAKU, config.maxActiveDanmaku)
            putLong(KEY_SEND_INTERVAL, config.sendInterval)
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so a later ensureLoaded in this process sees these values.
            apply()
        }
    }

    fun updateStyleConfig(config: DanmakuStyleConfig) {
        // This does not set isInitialized, so the first later getter still runs ensureLoaded,
        // which re-reads the values saved here.
        currentStyleConfig = config
        persistConfig(config)
    }

    fun getCurrentStyleConfig(): DanmakuStyleConfig {
        ensureLoaded()
        return currentStyleConfig
    }

    /**
     * isBold and getFontFamily do not call ensureLoaded, so they return the defaults until a
     * loading getter has run.
     */
    fun getFontSize(): Float {
        ensureLoaded()
        return currentStyleConfig.fontSize
    }

    fun getTextColor(): Int {
        ensureLoaded()
        return currentStyleConfig.textColor
    }

    fun getRandomTextColor(): Int {
        ensureLoaded()
        // Picks uniformly among textColors when any are set; otherwise it falls back to the single
        // textColor.
        return currentStyleConfig.textColors.takeIf { it.isNotEmpty() }?.random()
            ?: currentStyleConfig.textColor
    }

    fun getSpeed(): Float {
        ensureLoaded()
        return currentStyleConfig.speed
    }

    fun getAlpha(): Int {
        ensureLoaded()
        // Maps alpha from the 0..1 range to 0..255 by truncation, e.g. the default 0.8 gives 204.
        return (currentStyleConfig.alpha * 255).toInt()
    }

    fun isBold(): Boolean = currentStyleConfig.isBold

    fun getFontFamily(): String = currentStyleConfig.fontFamily
}
