/*
 * Edits the danmaku style held by DanmakuStyleManager and the vertical position of the danmaku.
 * The font-size, speed and alpha sliders copy the current config and push it through
 * updateStyleConfig on every change, so those edits take effect at once. The position slider
 * writes to the "danmaku_settings" SharedPreferences and broadcasts user-made changes inside the
 * app. The text color is kept in selectedColor and is only written when the save button is
 * pressed. initViews must set selectedColor before it calls setupColorSelection, which reads it to
 * choose the highlighted swatch.
 */
package com.example.danmaku.app.ui.danmaku

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.example.danmaku.R
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.utils.FixedToast

class CustomDanmakuActivity : BaseActivity() {







    /**
     * Holds the tapped color until saveSettings runs; initViews replaces this default with the
     * configured color.
     */
    private var selectedColor = android.graphics.Color.WHITE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        setupStatusBar()
        
        setContentView(R.layout.activity_custom_danmaku)
        initViews()
    }
    
    private fun initViews() {
        // 返回按钮
        findViewById<ImageView>(R.id.iv_back)?.setOnClickListener {
            finish()
        }
        
        // 获取当前样式配置
        val currentConfig = com.example.danmaku.app.utils.DanmakuStyleManager.getCurrentStyleConfig()
        
        // 初始化颜色选择
        selectedColor = currentConfig.textColors.firstOrNull() ?: currentConfig.textColor
        setupColorSelection()
        
        // 初始化滑动条
        val fontSizeSeekBar = findViewById<SeekBar>(R.id.seekbar_font_size)
        val speedSeekBar = findViewById<SeekBar>(R.id.seekbar_speed)
        val alphaSeekBar = findViewById<SeekBar>(R.id.seekbar_alpha)
        val positionSeekBar = findViewById<SeekBar>(R.id.seekbar_position)
        
        // 获取显示文本
        val tvFontSizeValue = findViewById<TextView>(R.id.tv_font_size_value)
        val tvSpeedValue = findViewById<TextView>(R.id.tv_speed_value)
        val tvAlphaValue = findViewById<TextView>(R.id.tv_alpha_value)
        val tvPositionValue = findViewById<TextView>(R.id.tv_position_value)
        
        // 设置初始值
        fontSizeSeekBar?.progress = ((currentConfig.fontSize - 10f) / 14f * 100).toInt()
        // For example, a speed of 1.25 gives (0.75 / 1.5) × 100 = 50.
        speedSeekBar?.progress = ((currentConfig.speed - 0.5f) / 1.5f * 100).toInt()
        // For example, an alpha of 0.6 gives (0.4 / 0.8) × 100 = 50.
        alphaSeekBar?.progress = ((currentConfig.alpha - 0.2f) / 0.8f * 100).toInt()
        
        // 从SharedPreferences加载保存的弹幕高度位置
        val prefs = getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
        // Falls back to 0 when nothing has been stored yet.
        val savedPosition = prefs.getInt("danmaku_position", 0) // 0表示顶部（默认）
        positionSeekBar?.progress = savedPosition
        
        // 更新显示值
        updateFontSizeValue(currentConfig.fontSize, tvFontSizeValue)
        updateSpeedValue(currentConfig.speed, tvSpeedValue)
        updateAlphaValue(currentConfig.alpha, tvAlphaValue)
        updatePositionValue(savedPosition, tvPositionValue)
        
        // 滑动条监听
        fontSizeSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // 计算字体大小（sp），范围：10sp-24sp
                val fontSize = 10f + (progress / 100f) * 14f
                updateFontSizeValue(fontSize, tvFontSizeValue)
                
                // 实时应用字体大小
                val updatedConfig = com.example.danmaku.app.utils.DanmakuStyleManager.getCurrentStyleConfig().copy(
                    fontSize = fontSize
                )
                com.example.danmaku.app.utils.DanmakuStyleManager.updateStyleConfig(updatedConfig)
                
                if (fromUser) {
                    Log.d("CustomDanmakuActivity", "字体大小调整为${fontSize}sp（自动行数调整已禁用）")
                }
            }
            
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        
        speedSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // 计算速度，范围：0.5x-2.0x
                val speed = 0.5f + (progress / 100f) * 1.5f
                updateSpeedValue(speed, tvSpeedValue)
                
                // 实时应用弹幕速度
                val updatedConfig = com.example.danmaku.app.utils.DanmakuStyleManager.getCurrentStyleConfig().copy(
                    speed = speed
                )
                com.example.danmaku.app.utils.DanmakuStyleManager.updateStyleConfig(updatedConfig)
            }
            
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        
        alphaSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // 计算透明度，范围：20%-100%
                val alpha = 0.2f + (progress / 100f) * 0.8f
                updateAlphaValue(alpha, tvAlphaValue)
                
                // 实时应用透明度
                val updatedConfig = com.example.danmaku.app.utils.DanmakuStyleManager.getCurrentStyleConfig().copy(
                    alpha = alpha
                )
                com.example.danmaku.app.utils.DanmakuStyleManager.updateStyleConfig(updatedConfig)
            }
            
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        
        // 弹幕高度滑块监听
        positionSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                updatePositionValue(progress, tvPositionValue)
                
                // 立即保存到SharedPreferences
                val prefs = getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
                // Stored on every change, including programmatic ones; apply writes
                // asynchronously.
                prefs.edit().putInt("danmaku_position", progress).apply()
                
                // 发送位置更新广播
                if (fromUser) { // 只有用户手动调整时才发送广播
                    val intent = Intent("com.example.danmaku.UPDATE_POSITION")
                    intent.putExtra("position", progress)
                    // Restricting the intent to this package keeps the broadcast within the app.
                    intent.setPackage(packageName)
                    sendBroadcast(intent)
                    Log.d("CustomDanmakuActivity", "发送位置更新广播: progress=$progress")
                }
            }
            
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        
        // 保存按钮
        findViewById<Button>(R.id.btn_save)?.setOnClickListener {
            saveSettings()
        }
    }
    
    /**
     * 更新字体大小显示值
     */
    private fun updateFontSizeValue(fontSize: Float, tvFontSizeValue: TextView?) {
        // %.0f rounds to a whole number; for example, 17.5 shows as "18sp".
        tvFontSizeValue?.text = String.format("%.0fsp", fontSize)
    }
    
    /**
     * 更新速度显示值
     */
    private fun updateSpeedValue(speed: Float, tvSpeedValue: TextView?) {
        tvSpeedValue?.text = String.format("%.1fx", speed)
    }
    
    /**
     * 更新透明度显示值
     */
    private fun updateAlphaValue(alpha: Float, tvAlphaValue: TextView?) {
        // The percentage is truncated, so 0.999 shows as "99%".
        tvAlphaValue?.text = String.format("%d%%", (alpha * 100).toInt())
    }
    
    /**
     * 更新弹幕高度显示值
     */
    private fun updatePositionValue(progress: Int, tvPositionValue: TextView?) {
        // Buckets of 20: 0–19 is top and 80 or more is bottom; for example, progress 45 shows
        // "居中".
        val positionText = when {
            progress < 20 -> "顶部"
            progress < 40 -> "中上"
            progress < 60 -> "居中"
            progress < 80 -> "中下"
            else -> "底部"
        }
        tvPositionValue?.text = positionText
    }
    
    private fun setupColorSelection() {
        val colorWhite = findViewById<ImageView>(R.id.color_white)
        val colorCoral = findViewById<ImageView>(R.id.color_coral)
        val colorTeal = findViewById<ImageView>(R.id.color_teal)
        val colorYellow = findViewById<ImageView>(R.id.color_yellow)
        val colorPurple = findViewById<ImageView>(R.id.color_purple)
        val colorGreen = findViewById<ImageView>(R.id.color_green)
        
        // Each swatch sets the color that will be saved and moves the highlight to itself.
        colorWhite?.setOnClickListener {
            selectedColor = android.graphics.Color.WHITE
            updateColorSelection(colorWhite)
        }
        
        colorCoral?.setOnClickListener {
            selectedColor = android.graphics.Color.parseColor("#FF7F7F")
            updateColorSelection(colorCoral)
        }
        
        colorTeal?.setOnClickListener {
            selectedColor = android.graphics.Color.parseColor("#20B2AA")
            updateColorSelection(colorTeal)
        }
        
        colorYellow?.setOnClickListener {
            selectedColor = android.graphics.Color.parseColor("#FFD700")
            updateColorSelection(colorYellow)
        }
        
        colorPurple?.setOnClickListener {
            selectedColor = android.graphics.Color.parseColor("#9370DB")
            updateColorSelection(colorPurple)
        }
        
        colorGreen?.setOnClickListener {
            selectedColor = android.graphics.Color.parseColor("#90EE90")
            updateColorSelection(colorGreen)
        }
        
        // 根据当前配置确定选中的颜色
        val initialSelected = when (selectedColor) {
            android.graphics.Color.WHITE -> colorWhite
            android.graphics.Color.parseColor("#FF7F7F") -> colorCoral
            android.graphics.Color.parseColor("#20B2AA") -> colorTeal
            android.graphics.Color.parseColor("#FFD700") -> colorYellow
            android.graphics.Color.parseColor("#9370DB") -> colorPurple
            android.graphics.Color.parseColor("#90EE90") -> colorGreen
            else -> colorWhite
        }
        // Null when the chosen swatch view is not found, and then nothing is highlighted.
        initialSelected?.let { updateColorSelection(it) }
    }
    
    /**
     * Every swatch is reset to its plain image before the chosen one gets its selected image, so
     * only one looks selected.
     */
    private fun updateColorSelection(selectedView: ImageView) {
        // 重置所有颜色选择状态
        findViewById<ImageView>(R.id.color_white)?.setImageResource(R.drawable.white)
        findViewById<ImageView>(R.id.color_coral)?.setImageResource(R.drawable.coral)
        findViewById<ImageView>(R.id.color_teal)?.setImageResource(R.drawable.teal)
        findViewById<ImageView>(R.id.color_yellow)?.setImageResource(R.drawable.yellow)
        findViewById<ImageView>(R.id.color_purple)?.setImageResource(R.drawable.purple)
        findViewById<ImageView>(R.id.color_green)?.setImageResource(R.drawable.green)
        
        // 设置当前选中颜色的选中图片
        when (selectedView.id) {
            R.id.color_white -> selectedView.setImageResource(R.drawable.white_selected)
            R.id.color_coral -> selectedView.setImageResource(R.drawable.coral_selected)
            R.id.color_teal -> selectedView.setImageResource(R.drawable.teal_selected)
            R.id.color_yellow -> selectedView.setImageResource(R.drawable.yellow_selected)
            R.id.color_purple -> selectedView.setImageResource(R.drawable.purple_selected)
            R.id.color_green -> selectedView.setImageResource(R.drawable.green_selected)
        }
    }
    
    /**
     * Only the color is written here; slider changes were already applied, so leaving with the
     * back button keeps them but drops an unsaved color choice.
     */
    private fun saveSettings() {
        // 获取当前配置
        val currentConfig = com.example.danmaku.app.utils.DanmakuStyleManager.getCurrentStyleConfig()
        
        // 更新文字颜色
        val updatedConfig = currentConfig.copy(
            textColor = selectedColor,
            textColors = listOf(selectedColor)
        )
        
        // 应用配置
        com.example.danmaku.app.utils.DanmakuStyleManager.updateStyleConfig(updatedConfig)
        FixedToast.showShort(this, "设置已保存")
        
        finish()
    }
}
