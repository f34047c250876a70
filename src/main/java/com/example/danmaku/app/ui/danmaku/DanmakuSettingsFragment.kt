/*
 * A settings screen that starts and stops DanmakuService, edits the shared danmaku style through
 * DanmakuStyleManager, and stores switches, times, position and the chosen preset in the
 * "danmaku_settings" SharedPreferences file. The result launchers are registered in onCreate.
 * onViewCreated wires the controls in initViews and then fills them in loadSettings. onResume
 * aligns the on/off switch with the running service and starts listening for display-change
 * broadcasts, and onPause saves everything and stops listening. Starting the service goes through
 * the overlay permission, then the screen-capture permission, then a foreground start and a
 * delayed broadcast that asks for the floating sidebar. The three preset modes are kept in step
 * with the track-count slider: 2, 3 and 4 tracks select gentle, normal and furious.
 */
package com.example.danmaku.app.ui.danmaku

import android.app.Activity
import android.app.ActivityManager
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.example.danmaku.R
import com.example.danmaku.app.service.DanmakuService
import com.example.danmaku.app.utils.DanmakuStyleManager
import com.example.danmaku.app.utils.MediaProjectionSingleton
import com.example.danmaku.app.utils.PermissionUtils
import java.util.Calendar

/**
 * 弹幕设置Fragment
 */
class DanmakuSettingsFragment : Fragment() {

    companion object {
        /**
         * Takes no arguments; every setting is read from preferences and DanmakuStyleManager once
         * the view exists.
         */
        fun newInstance(): DanmakuSettingsFragment {
            return DanmakuSettingsFragment()
        }
    }

    // UI控件
    private lateinit var llTimePickers: LinearLayout
    private lateinit var tvStartTime: TextView
    private lateinit var tvEndTime: TextView
    private lateinit var ivTimePeriodEnabled: ImageView
    private lateinit var ivDanmakuEnabled: ImageView
    private lateinit var seekbarFontSize: SeekBar
    private lateinit var seekbarSpeed: SeekBar
    private lateinit var seekbarAlpha: SeekBar
    private lateinit var seekbarPosition: SeekBar
    /**
     * Shows a text band for the position slider, set by updatePositionValue.
     */
    private lateinit var tvPositionValue: TextView
    private lateinit var seekbarTrackCount: SeekBar
    /**
     * Shows the track count followed by "行", set by updateTrackCountValue.
     */
    private lateinit var tvTrackCountValue: TextView
    private lateinit var btnModeGentle: Button
    private lateinit var btnModeNormal: Button
    private lateinit var btnModeFurious: Button

    // ActivityResultLauncher（用于权限请求）
    private lateinit var screenCaptureLauncher: ActivityResultLauncher<Intent>
    /**
     * Its callback ignores the result code and checks the overlay permission again, because the
     * settings screen gives back no useful result.
     */
    private lateinit var overlayPermissionLauncher: ActivityResultLauncher<Intent>

    // 状态
    private var isTimePeriodEnabled = false
    /**
     * Mirrors the on/off switch. The true default is replaced by the stored preference in
     * loadSettings, and then by the actual service state in syncDanmakuEnabledState on resume.
     */
    private var isDanmakuEnabled = true

    /**
     * 监听弹幕显示状态变化的广播接收器
     */
    private val danmakuDisplayReceiver = object : BroadcastReceiver() {
        // Registered only between onResume and onPause, so changes made while the fragment is
        // paused are picked up by the service check in onResume instead.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "ACTION_DANMAKU_DISPLAY_CHANGED") {
                // A broadcast without the extra counts as enabled.
                val isEnabled = intent.getBooleanExtra("display_enabled", true)
                isDanmakuEnabled = isEnabled
                updateDanmakuEnabledIcon()
                Log.d("DanmakuSettingsFragment", "收到弹幕显示状态变化广播: $isEnabled")
            }
        }
    }
    
    // 预设模式
    private var selectedMode: String? = null  // null, "gentle", "normal", "furious"
    
    // 弹幕颜色列表
    private val colorViews = mutableListOf<ImageView>()
    /**
     * Holds the chosen ARGB text colours. Kotlin's mutableSetOf keeps insertion order, so the
     * first element, which becomes textColor, is the earliest colour still selected. toggleColor
     * never leaves the set empty.
     */
    private val selectedColors = mutableSetOf<Int>()
    
    // 颜色选项
    private val colorOptions = listOf(
        0xFFFFFFFF.toInt(), // 白色
        0xFFFF0000.toInt(), // 红色
        0xFF6A0DAD.toInt(), // 深紫色
        0xFF008080.toInt(), // 深青色
        0xFFFFFF00.toInt(), // 黄色
        0xFF98FB98.toInt(), // 薄荷绿
        0xFF000000.toInt(), // 黑色
        0xFF0000FF.toInt(), // 蓝色
        0xFFDA70D6.toInt(), // 亮紫色
        0xFF87CEEB.toInt(), // 浅蓝色
        0xFFFFA500.toInt(), // 橙色
        0xFFFF00FF.toInt()  // 品红色
    )

    /**
     * Both launchers must be registered here, before the fragment is started, which is when
     * AndroidX allows registerForActivityResult.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 初始化 ActivityResultLauncher
        screenCaptureLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A cancelled or empty result leaves the switch and preferences unchanged.
                val data = result.data
                if (data != null) {
                    // 直接调用 DanmakuService 启动前台服务和创建 MediaProjection
                    val serviceIntent = Intent(requireContext(), DanmakuService::class.java)
                    // The service receives the capture result code and intent so it can build the
                    // MediaProjection itself; use_existing_permission false tells it not to reuse
                    // a stored grant.
                    serviceIntent.putExtra("resultCode", result.resultCode)
                    serviceIntent.putExtra("data", data)
                    serviceIntent.putExtra("use_existing_permission", false)
                    serviceIntent.putExtra("force_harmony_mode", false)  // Fragment 不使用强制鸿蒙模式
                    // startForegroundService requires the service to call startForeground shortly
                    // after it starts, on Android O and later.
                    ContextCompat.startForegroundService(requireContext(), serviceIntent)
                    
                    // 保存开关状态
                    val prefs = requireContext().getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
                    prefs.edit().putBoolean("danmaku_enabled", true).apply()
                    
                    // 更新UI状态
                    isDanmakuEnabled = true
                    updateDanmakuEnabledIcon()

                    Log.d("DanmakuSettingsFragment", "弹幕服务已启动，等待服务创建 MediaProjection")

                    Toast.makeText(requireContext(), "直播已开始", Toast.LENGTH_SHORT).show()

                    // 延迟显示悬浮窗，确保服务已启动
                    Handler(Looper.getMainLooper()).postDelayed({
                        // The sidebar request is sent 1.5 s later. If no receiver is registered by
                        // then, the broadcast is simply not delivered. showFloatingSidebar catches
                        // the exception that requireContext throws if the fragment has been
                        // detached during the delay.
                        showFloatingSidebar()
                    }, 1500)
                }
            }
        }
        
        // The permission is granted in system settings, so the result is judged only by checking
        // the permission again.
        overlayPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            // 权限设置返回后，检查返回结果
            if (PermissionUtils.hasOverlayPermission(requireContext())) {
                // checkAndStartDanmaku checks the overlay permission again itself.
                checkAndStartDanmaku()
            } else {
                // The switch is set back to off so the icon matches the service, which was never
                // started.
                Toast.makeText(requireContext(), "需要悬浮窗权限才能开始", Toast.LENGTH_SHORT).show()
                // Without the permission the switch stays off.
                isDanmakuEnabled = false
                updateDanmakuEnabledIcon()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is inflated without attaching it; the fragment manager adds it to the
        // container.
        return inflater.inflate(R.layout.fragment_danmaku_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        loadSettings()
    }

    /**
     * The sync happens before the receiver is registered, so the icon starts from the service's
     * real state and later broadcasts refine it.
     */
    override fun onResume() {
        super.onResume()
        // Resume时从服务状态同步本地状态
        syncDanmakuEnabledState()

        // 注册广播接收器
        val filter = IntentFilter("ACTION_DANMAKU_DISPLAY_CHANGED")
        // From API 33 a receiver registered at runtime must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED keeps this one from receiving broadcasts sent by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requireContext().registerReceiver(danmakuDisplayReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            requireContext().registerReceiver(danmakuDisplayReceiver, filter)
        }
        Log.d("DanmakuSettingsFragment", "已注册弹幕显示状态广播接收器")
    }

    override fun onPause() {
        super.onPause()
        // The settings are saved before the receiver is removed, so the final state reaches
        // preferences and DanmakuStyleManager each time the screen leaves the foreground.
        saveSettings()

        // 注销广播接收器
        try {
            // unregisterReceiver throws if the receiver is not registered; the catch only logs in
            // that case.
            requireContext().unregisterReceiver(danmakuDisplayReceiver)
            Log.d("DanmakuSettingsFragment", "已注销弹幕显示状态广播接收器")
        } catch (e: Exception) {
            Log.e("DanmakuSettingsFragment", "注销广播接收器失败", e)
        }
    }

    /**
     * 从服务状态同步本地开关状态
     */
    private fun syncDanmakuEnabledState() {
        // Whether the service is running wins over the stored flag. When the two differ, the icon
        // and the "danmaku_enabled" preference are both rewritten to match the service.
        val isServiceRunning = isServiceRunning()
        if (isDanmakuEnabled != isServiceRunning) {
            isDanmakuEnabled = isServiceRunning
            updateDanmakuEnabledIcon()
            // 同时更新 SharedPreferences
            requireContext().getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("danmaku_enabled", isDanmakuEnabled)
                .apply()
        }
    }

    /**
     * 检查 DanmakuService 是否正在运行
     */
    @Suppress("DEPRECATION")
    private fun isServiceRunning(): Boolean {
        // getRunningServices is deprecated. From Android O it reports only the caller's own
        // services, which is enough here because DanmakuService belongs to this app. The match is
        // on the fully qualified class name.
        val manager = requireContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (DanmakuService::class.java.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * 检查权限并开始弹幕
     */
    private fun checkAndStartDanmaku() {
        // 检查悬浮窗权限
        if (!PermissionUtils.hasOverlayPermission(requireContext())) {
            // The overlay check comes first and returns early. The overlay launcher's callback
            // calls this method again, so the capture permission is requested only after the
            // overlay permission is in place.
            Toast.makeText(requireContext(), "需要悬浮窗权限才能开始", Toast.LENGTH_SHORT).show()
            PermissionUtils.requestOverlayPermission(requireContext(), overlayPermissionLauncher)
            return
        }

        // 检查录屏权限
        if (MediaProjectionSingleton.getInstance().hasValidPermission()) {
            // 已有权限，直接启动服务并启动弹幕
            val serviceIntent = Intent(requireContext(), DanmakuService::class.java)
            // No result code or data is sent; the service is told to use the projection permission
            // already held by MediaProjectionSingleton.
            serviceIntent.putExtra("use_existing_permission", true)
            serviceIntent.putExtra("force_harmony_mode", false)  // Fragment 不使用强制鸿蒙模式
            ContextCompat.startForegroundService(requireContext(), serviceIntent)

            // 保存开关状态
            requireContext().getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("danmaku_enabled", true)
                .apply()
            isDanmakuEnabled = true
            updateDanmakuEnabledIcon()

            // The switch turns on as soon as the start request is sent; it does not wait for the
            // service to confirm.
            Log.d("DanmakuSettingsFragment", "弹幕服务已启动（使用已有权限）")

            Toast.makeText(requireContext(), "直播已开始", Toast.LENGTH_SHORT).show()
            
            // 延迟显示悬浮窗
            Handler(Looper.getMainLooper()).postDelayed({
                showFloatingSidebar()
            }, 1500)
        } else {
            // 需要请求录屏权限
            PermissionUtils.requestScreenCapturePermission(requireActivity(), screenCaptureLauncher)
        }
    }
    
    /**
     * 显示悬浮窗（通过广播通知）
     */
    private fun showFloatingSidebar() {
        // A broadcast is used rather than a direct call, so the request is delivered only to
        // whichever receiver is registered for the action at that moment.
        try {
            // 通过广播通知服务显示悬浮窗
            val intent = Intent("ACTION_SHOW_FLOATING_SIDEBAR")
            // setPackage turns the broadcast into an explicit one, delivered only to receivers in
            // this app's package.
            intent.setPackage(requireContext().packageName)
            requireContext().sendBroadcast(intent)
            Log.d("DanmakuSettingsFragment", "已发送显示悬浮窗广播")
        } catch (e: Exception) {
            Log.e("DanmakuSettingsFragment", "显示悬浮窗失败", e)
        }
    }

    /**
     * 停止弹幕服务
     */
    private fun stopDanmaku() {
        // The preference and icon are updated only if stopService and the lines before them don't
        // throw; on failure the switch keeps its old state and a failure toast is shown.
        try {
            val serviceIntent = Intent(requireContext(), DanmakuService::class.java)
            requireContext().stopService(serviceIntent)

            // 保存开关状态
            requireContext().getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("danmaku_enabled", false)
                .apply()

            // 更新UI状态
            isDanmakuEnabled = false
            updateDanmakuEnabledIcon()

            Log.d("DanmakuSettingsFragment", "弹幕服务已停止")

            Toast.makeText(requireContext(), "直播已结束", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e("DanmakuSettingsFragment", "Error stopping danmaku", e)
            Toast.makeText(requireContext(), "停止弹幕服务失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Must run before loadSettings, because every lateinit field used there is assigned here and
     * in setupSeekBars.
     */
    private fun initViews(view: View) {
        llTimePickers = view.findViewById(R.id.ll_time_pickers)
        tvStartTime = view.findViewById(R.id.tv_start_time)
        tvEndTime = view.findViewById(R.id.tv_end_time)
        
        // 时间选择器点击
        val flStartTime = view.findViewById<View>(R.id.fl_start_time)
        val flEndTime = view.findViewById<View>(R.id.fl_end_time)
        
        // The time rows stay clickable while the period switch is off, but clicks do nothing until
        // it is turned on.
        flStartTime.setOnClickListener {
            if (isTimePeriodEnabled) {
                showTimePicker(true)
            }
        }
        
        flEndTime.setOnClickListener {
            if (isTimePeriodEnabled) {
                showTimePicker(false)
            }
        }

        // 时间段开关
        ivTimePeriodEnabled = view.findViewById(R.id.iv_time_period_enabled)
        // The period switch is saved at once, not just in onPause.
        ivTimePeriodEnabled.setOnClickListener {
            isTimePeriodEnabled = !isTimePeriodEnabled
            updateTimePeriodEnabledState()
            // 保存开关状态
            val prefs = requireContext().getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
            prefs.edit().putBoolean("time_period_enabled", isTimePeriodEnabled).apply()
        }

        // 弹幕开关
        ivDanmakuEnabled = view.findViewById(R.id.iv_danmaku_enabled)
        // The click only starts or stops the service; isDanmakuEnabled changes inside stopDanmaku,
        // checkAndStartDanmaku or the launcher callbacks. On the permission paths it stays false
        // until the user returns.
        ivDanmakuEnabled.setOnClickListener {
            if (isDanmakuEnabled) {
                // 停止弹幕服务
                stopDanmaku()
            } else {
                // 启动弹幕服务
                checkAndStartDanmaku()
            }
        }

        // SeekBar
        seekbarFontSize = view.findViewById(R.id.seekbar_font_size)
        seekbarSpeed = view.findViewById(R.id.seekbar_speed)
        seekbarAlpha = view.findViewById(R.id.seekbar_alpha)
        seekbarPosition = view.findViewById(R.id.seekbar_position)
        tvPositionValue = view.findViewById(R.id.tv_position_value)
        seekbarTrackCount = view.findViewById(R.id.seekbar_track_count)
        tvTrackCountValue = view.findViewById(R.id.tv_track_count_value)

        // 预设模式按钮
        btnModeGentle = view.findViewById(R.id.btn_mode_gentle)
        btnModeNormal = view.findViewById(R.id.btn_mode_normal)
        btnModeFurious = view.findViewById(R.id.btn_mode_furious)

        // 预设模式按钮点击事件
        btnModeGentle.setOnClickListener {
            applyMode("gentle")
        }
        btnModeNormal.setOnClickListener {
            applyMode("normal")
        }
        btnModeFurious.setOnClickListener {
            applyMode("furious")
        }

        // 颜色选择
        setupColorSelection(view)

        // 设置SeekBar监听
        setupSeekBars()
    }

    /**
     * The order of these IDs must match colorOptions and the drawable list in
     * updateColorSelection, since all three are read by the same index. For example, index 1 is
     * the red view, red's ARGB value and red's drawable.
     */
    private fun setupColorSelection(view: View) {
        // 颜色ID列表（与layout文件中的ID对应）
        val colorIds = listOf(
            R.id.color_white,      // 0: 白色
            R.id.color_red,        // 1: 红色
            R.id.color_dark_purple,// 2: 深紫色
            R.id.color_teal,       // 3: 深青色
            R.id.color_yellow,     // 4: 黄色
            R.id.color_mint,       // 5: 薄荷绿
            R.id.color_black,      // 6: 黑色
            R.id.color_blue,       // 7: 蓝色
            R.id.color_bright_purple, // 8: 亮紫色
            R.id.color_light_blue, // 9: 浅蓝色
            R.id.color_orange,     // 10: 橙色
            R.id.color_magenta     // 11: 品红色
        )
        
        // colorViews is filled in layout order, so its index is the same index used by the other
        // two lists.
        colorIds.forEachIndexed { index, colorId ->
            val colorView = view.findViewById<ImageView>(colorId)
            colorViews.add(colorView)
            colorView.setOnClickListener {
                // The click passes the ARGB value at that index; selection state is kept by value
                // in selectedColors.
                toggleColor(index, colorOptions[index])
            }
        }
    }


    /**
     * 切换颜色选择状态
     */
    private fun toggleColor(index: Int, colorValue: Int) {
        // Clicking a selected colour removes it, unless it is the only one left. For example, with
        // the set {red}, clicking red removes it, leaves the set empty and adds red back, so the
        // set is unchanged.
        if (selectedColors.contains(colorValue)) {
            selectedColors.remove(colorValue)
            // 如果移除后没有选中项，保留该颜色
            if (selectedColors.isEmpty()) {
                selectedColors.add(colorValue)
            }
        } else {
            selectedColors.add(colorValue)
        }
        
        // 手动切换模式时，清除预设模式状态
        selectedMode = null
        // Any manual colour change drops the preset highlight. "selected_mode" in preferences is
        // not cleared here; it becomes null on disk only when saveSettings runs in onPause.
        updateModeButtonsState()
        
        // 更新颜色选择UI
        val selectedIndices = selectedColors.map { colorOptions.indexOf(it) }.filter { it >= 0 }.toSet()
        // Colours missing from colorOptions get index -1 and are filtered out, so they stay in the
        // set but have no highlighted view.
        updateColorSelection(selectedIndices)
        
        // 保存颜色配置
        saveColorConfig()
    }
    
    /**
     * 保存颜色配置
     */
    private fun saveColorConfig() {
        // Only the colour fields of the current config are replaced. textColor takes the first
        // selected colour, or opaque white if the set is somehow empty.
        val currentStyle = DanmakuStyleManager.getCurrentStyleConfig()
        val selectedColorsList = selectedColors.toList()
        
        // 更新当前样式配置
        val newConfig = currentStyle.copy(
            textColor = selectedColorsList.firstOrNull() ?: 0xFFFFFFFF.toInt(),
            textColors = selectedColorsList
        )
        
        // 使用 DanmakuStyleManager 统一管理样式配置
        DanmakuStyleManager.updateStyleConfig(newConfig)
    }

    /**
     * The drawables are looked up by the same index as colorViews. Selected entries get a new
     * layered drawable, and unselected ones are reset to their plain resource, so each call
     * repaints every view.
     */
    private fun updateColorSelection(selectedIndices: Set<Int>) {
        val selectedDrawables = listOf(
            R.drawable.color_white_selected,
            R.drawable.color_red,
            R.drawable.color_dark_purple,
            R.drawable.color_teal,
            R.drawable.color_yellow,
            R.drawable.color_mint,
            R.drawable.color_black,
            R.drawable.color_blue,
            R.drawable.color_bright_purple,
            R.drawable.color_light_blue,
            R.drawable.color_orange,
            R.drawable.color_magenta
        )
        
        val context = requireContext()
        val borderColor = ContextCompat.getColor(context, R.color.edit_avatar_button_text_color)
        
        // The border is a transparent oval with a 2-pixel stroke, drawn over the base drawable by
        // a LayerDrawable, so only the outline changes colour.
        colorViews.forEachIndexed { index, colorView ->
            if (selectedIndices.contains(index)) {
                // 选中的颜色：添加边框
                val baseDrawable = ContextCompat.getDrawable(context, selectedDrawables[index])
                
                // 创建一个带边框的背景
                val borderDrawable = android.graphics.drawable.GradientDrawable().apply {
                    shape = android.graphics.drawable.GradientDrawable.OVAL
                    setColor(android.graphics.Color.TRANSPARENT)
                    setStroke(2, borderColor)
                }
                
                // 组合基础图形和边框
                val combinedDrawable = android.graphics.drawable.LayerDrawable(arrayOf(
                    baseDrawable,
                    borderDrawable
                ))
                
                // A new GradientDrawable and LayerDrawable are built for every selected view on
                // each call, so no drawable state is shared between views.
                colorView.setImageDrawable(combinedDrawable)
            } else {
                // 未选中的颜色：使用普通 drawable
                colorView.setImageResource(selectedDrawables[index])
            }
        }
    }

    /**
     * Each slider maps progress 0..100 linearly onto a value range: font size 10..24, speed
     * 0.5..2.0 and alpha 0.2..1.0. The starting positions are computed from the current config.
     * Position and track count get no starting value here; loadSettings sets them.
     */
    private fun setupSeekBars() {
        val currentStyle = DanmakuStyleManager.getCurrentStyleConfig()
        
        // 字号 SeekBar
        seekbarFontSize.progress = ((currentStyle.fontSize - 10f) / (24f - 10f) * 100).toInt().coerceIn(0, 100)
        // Only user drags write to the config. Programmatic progress changes, such as those in
        // loadSettings, arrive with fromUser false and are ignored.
        seekbarFontSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Example: progress 50 gives 10 + 0.5 × 14 = 17. Going back, font size 17
                    // gives (7 / 14) × 100 = 50.
                    val fontSize = 10f + (progress / 100f) * (24f - 10f)
                    // 使用 DanmakuStyleManager 统一管理样式配置
                    val newConfig = DanmakuStyleManager.getCurrentStyleConfig().copy(fontSize = fontSize)
                    DanmakuStyleManager.updateStyleConfig(newConfig)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // 速度 SeekBar
        seekbarSpeed.progress = ((currentStyle.speed - 0.5f) / (2.0f - 0.5f) * 100).toInt().coerceIn(0, 100)
        seekbarSpeed.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Example: progress 33 gives 0.5 + 0.33 × 1.5 = 0.995. A stored speed of 1.0
                    // maps to (0.5 / 1.5) × 100 = 33.3, which truncates to 33.
                    val speed = 0.5f + (progress / 100f) * (2.0f - 0.5f)
                    // 使用 DanmakuStyleManager 统一管理样式配置
                    val newConfig = DanmakuStyleManager.getCurrentStyleConfig().copy(speed = speed)
                    DanmakuStyleManager.updateStyleConfig(newConfig)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // 透明度 SeekBar
        seekbarAlpha.progress = ((currentStyle.alpha - 0.2f) / (1.0f - 0.2f) * 100).toInt().coerceIn(0, 100)
        seekbarAlpha.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Example: progress 50 gives 0.2 + 0.5 × 0.8 = 0.6; progress 100 gives full
                    // opacity, 1.0.
                    val alpha = 0.2f + (progress / 100f) * (1.0f - 0.2f)
                    // 使用 DanmakuStyleManager 统一管理样式配置
                    val newConfig = DanmakuStyleManager.getCurrentStyleConfig().copy(alpha = alpha)
                    DanmakuStyleManager.updateStyleConfig(newConfig)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // 位置 SeekBar
        seekbarPosition.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Unlike the style sliders, this listener saves on every change, including the
            // programmatic one in loadSettings, but broadcasts to the service only for user drags.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                updatePositionValue(progress)
                // 保存到 SharedPreferences
                val prefs = requireContext().getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
                prefs.edit().putInt("danmaku_position", progress).apply()
                
                // 如果是用户主动调整，发送广播通知
                if (fromUser) {
                    // The receiver reads the raw slider progress from the "position" extra, not
                    // the text band.
                    val intent = Intent("com.example.danmaku.UPDATE_POSITION")
                    intent.putExtra("position", progress)
                    intent.setPackage(requireContext().packageName)
                    requireContext().sendBroadcast(intent)
                    Log.d("DanmakuSettingsFragment", "发送位置更新广播: progress=$progress")
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        // 轨道数 SeekBar
        seekbarTrackCount.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // This listener is active until the first applyMode call replaces it with a copy. This
            // version also writes a null "selected_mode" when the track count drops to 1.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Example: progress 2 gives 3 tracks, which the branch below links to the
                    // normal preset.
                    val trackCount = progress + 1 // SeekBar范围是0-3，对应轨道数1-4
                    updateTrackCountValue(trackCount)
                    // 使用 DanmakuStyleManager 统一管理样式配置
                    val newConfig = DanmakuStyleManager.getCurrentStyleConfig().copy(trackCount = trackCount)
                    DanmakuStyleManager.updateStyleConfig(newConfig)
                    // 通知服务更新轨道数
                    notifyTrackCountChanged(trackCount)

                    // 根据轨道数判断应该是哪个模式，并同步模式状态和按钮状态
                    when (trackCount) {
                        // One track matches no preset, so the highlight is cleared and the stored
                        // mode is removed. Otherwise loadSettings would apply the saved preset and
                        // reset the track count on the next visit.
                        1 -> {
                            // 轨道数1：不是舒缓/正常/疯狂，取消预设模式
                            selectedMode = null
                            updateModeButtonsState()
                            // 保存到 SharedPreferences，确保恢复时不会重新应用预设模式
                            val prefs = requireContext().getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
                            prefs.edit().putString("selected_mode", null).apply()
                        }
                        2 -> {
                            // 轨道数2：舒缓模式
                            if (selectedMode != "gentle") {
                                // applyModeWithoutTrackCount is used so the density and interval
                                // follow the preset while the track count the user just chose is
                                // kept. The guard skips this when the preset is already active.
                                applyModeWithoutTrackCount("gentle")
                            }
                        }
                        3 -> {
                            // 轨道数3：正常模式
                            if (selectedMode != "normal") {
                                applyModeWithoutTrackCount("normal")
                            }
                        }
                        4 -> {
                            // 轨道数4：疯狂模式
                            if (selectedMode != "furious") {
                                applyModeWithoutTrackCount("furious")
                            }
                        }
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    /**
     * The bands are 20 units wide, for example 45 → "居中". Anything from 80 up, including values
     * above the slider's range, shows "底部".
     */
    private fun updatePositionValue(progress: Int) {
        val positionText = when {
            progress < 20 -> "顶部"
            progress < 40 -> "中上"
            progress < 60 -> "居中"
            progress < 80 -> "中下"
            else -> "底部"
        }
        tvPositionValue.text = positionText
    }
    
    private fun updateTrackCountValue(trackCount: Int) {
        // Example: 3 gives "3行".
        tvTrackCountValue.text = "${trackCount}行"
    }

    /**
     * The dialog opens at the current clock time, not at the saved time, and uses the 24-hour
     * format.
     */
    private fun showTimePicker(isStartTime: Boolean) {
        val calendar = Calendar.getInstance()
        val currentHour = calendar.get(Calendar.HOUR_OF_DAY)
        val currentMinute = calendar.get(Calendar.MINUTE)
        
        TimePickerDialog(
            requireContext(),
            { _, hourOfDay, minute ->
                val timeString = String.format("%02d:%02d", hourOfDay, minute)
                // Example: 7:05 is formatted as "07:05". Both times are then saved from the text
                // views, so the unchanged one is rewritten with its shown value.
                if (isStartTime) {
                    tvStartTime.text = timeString
                } else {
                    tvEndTime.text = timeString
                }
                // 保存时间段配置
                val prefs = requireContext().getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
                prefs.edit()
                    .putString("start_time", tvStartTime.text.toString())
                    .putString("end_time", tvEndTime.text.toString())
                    .apply()
            },
            currentHour,
            currentMinute,
            true
        ).show()
    }

    /**
     * 应用预设模式（设置弹幕密度、间隔时间和轨道数）
     */
    private fun applyMode(mode: String) {
        // 根据模式设置弹幕密度、间隔时间和轨道数
        val (density, interval, trackCount) = when (mode) {
            "furious" -> Triple(35, 200L, 4)
            "normal" -> Triple(20, 500L, 3)
            "gentle" -> Triple(10, 1200L, 2)
            else -> Triple(20, 500L, 4)
        }
        
        // 更新样式配置（同时更新弹幕密度、间隔时间和轨道数）
        val newConfig = DanmakuStyleManager.getCurrentStyleConfig().copy(
            maxActiveDanmaku = density,
            sendInterval = interval,
            trackCount = trackCount
        )
        // The three preset values go into one config update. For example, "gentle" sets
        // maxActiveDanmaku 10, sendInterval 1200 and trackCount 2. An unknown mode name falls back
        // to 20, 500 and 4 tracks.
        DanmakuStyleManager.updateStyleConfig(newConfig)
        
        // The mode is saved immediately, so a later loadSettings applies it again, which resets
        // the track count and density to the preset values.
        selectedMode = mode
        
        // 保存选中的模式到 SharedPreferences
        requireContext().getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
            .edit()
            .putString("selected_mode", selectedMode)
            .apply()
        
        // 同步轨道数 SeekBar（无论是否启动服务都需要更新UI）
        // 先移除监听器，避免触发 onProgressChanged
        seekbarTrackCount.setOnSeekBarChangeListener(null)
        // The listener is detached while the slider is moved to the preset's track count, so
        // nothing reacts to the change. For example, furious's 4 tracks sets progress 3.
        seekbarTrackCount.progress = trackCount - 1
        updateTrackCountValue(trackCount)
        
        // 重新设置监听器
        seekbarTrackCount.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // This replaces the listener installed in setupSeekBars. The only difference is that
            // the one-track branch clears the mode in memory but does not write "selected_mode" to
            // preferences.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val trackCount = progress + 1
                    updateTrackCountValue(trackCount)
                    // 更新样式配置
                    val newConfig = DanmakuStyleManager.getCurrentStyleConfig().copy(trackCount = trackCount)
                    DanmakuStyleManager.updateStyleConfig(newConfig)
                    // 通知服务更新轨道数（服务未启动时也发送广播）
                    notifyTrackCountChanged(trackCount)
                    
                    // 根据轨道数判断应该是哪个模式，并同步模式状态和按钮状态
                    when (trackCount) {
                        // The stored mode stays on disk until saveSettings writes the null value
                        // during onPause.
                        1 -> {
                            // 轨道数1：不是舒缓/正常/疯狂，取消预设模式
                            selectedMode = null
                            updateModeButtonsState()
                        }
                        2 -> {
                            // 轨道数2：舒缓模式
                            if (selectedMode != "gentle") {
                                applyModeWithoutTrackCount("gentle")
                            }
                        }
                        3 -> {
                            // 轨道数3：正常模式
                            if (selectedMode != "normal") {
                                applyModeWithoutTrackCount("normal")
                            }
                        }
                        4 -> {
                            // 轨道数4：疯狂模式
                            if (selectedMode != "furious") {
                                applyModeWithoutTrackCount("furious")
                            }
                        }
                    }
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        
        // 通知服务更新轨道数
        notifyTrackCountChanged(trackCount)
        
        // 更新模式按钮状态
        updateModeButtonsState()
    }

    /**
     * 应用预设模式但不改变轨道数（用于手动拖动轨道数 SeekBar 时自动同步模式）
     */
    private fun applyModeWithoutTrackCount(mode: String) {
        // 根据模式设置弹幕密度和间隔时间（不改变轨道数）
        val (density, interval) = when (mode) {
            "furious" -> Pair(35, 200L)
            "normal" -> Pair(20, 500L)
            "gentle" -> Pair(10, 1200L)
            else -> Pair(20, 500L)
        }
        
        // 更新样式配置（只更新弹幕密度和间隔时间，不改变轨道数）
        val newConfig = DanmakuStyleManager.getCurrentStyleConfig().copy(
            maxActiveDanmaku = density,
            sendInterval = interval
        )
        // Only density and interval are copied over. The trackCount already in the config, set
        // just before by the slider listener, stays as it is.
        DanmakuStyleManager.updateStyleConfig(newConfig)
        
        // The mode is saved at once, like in applyMode, so the saved preset always matches the
        // last one chosen.
        selectedMode = mode
        
        // 保存选中的模式到 SharedPreferences
        requireContext().getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
            .edit()
            .putString("selected_mode", selectedMode)
            .apply()
        
        // 更新模式按钮状态
        updateModeButtonsState()
    }

    /**
     * 通知服务轨道数已更新
     * 通过 BroadcastReceiver 通知 Service 更新轨道数
     */
    private fun notifyTrackCountChanged(newTrackCount: Int) {
        // The broadcast is sent whether or not the service is running; with no registered receiver
        // it is simply dropped, and the service reads trackCount from the style config instead.
        try {
            // 使用 Intent Extra 传递轨道数
            val intent = Intent("com.example.danmaku.UPDATE_TRACK_COUNT")
            intent.putExtra("trackCount", newTrackCount)
            intent.setPackage(requireContext().packageName)
            requireContext().sendBroadcast(intent)
            Log.d("DanmakuSettingsFragment", "发送轨道数更新广播: $newTrackCount")
        } catch (e: Exception) {
            Log.e("DanmakuSettingsFragment", "发送轨道数更新广播失败", e)
        }
    }

    /**
     * Every button is first reset to pink "使用", then only the selected preset's button turns gray
     * "正在使用". A null or unknown mode leaves all three unselected.
     */
    private fun updateModeButtonsState() {
        // 重置所有按钮为未使用状态
        btnModeGentle.text = "使用"
        btnModeGentle.setTextColor(Color.parseColor("#FFFFFF"))
        btnModeGentle.setBackgroundResource(R.drawable.button_pink_rounded)
        
        btnModeNormal.text = "使用"
        btnModeNormal.setTextColor(Color.parseColor("#FFFFFF"))
        btnModeNormal.setBackgroundResource(R.drawable.button_pink_rounded)
        
        btnModeFurious.text = "使用"
        btnModeFurious.setTextColor(Color.parseColor("#FFFFFF"))
        btnModeFurious.setBackgroundResource(R.drawable.button_pink_rounded)
        
        // 根据选中的模式设置对应按钮为灰背景
        when (selectedMode) {
            "gentle" -> {
                btnModeGentle.text = "正在使用"
                btnModeGentle.setTextColor(Color.parseColor("#FFFFFF"))
                btnModeGentle.setBackgroundResource(R.drawable.button_gray_rounded)
            }
            "normal" -> {
                btnModeNormal.text = "正在使用"
                btnModeNormal.setTextColor(Color.parseColor("#FFFFFF"))
                btnModeNormal.setBackgroundResource(R.drawable.button_gray_rounded)
            }
            "furious" -> {
                btnModeFurious.text = "正在使用"
                btnModeFurious.setTextColor(Color.parseColor("#FFFFFF"))
                btnModeFurious.setBackgroundResource(R.drawable.button_gray_rounded)
            }
        }
        
        // 确保Button状态已更新
        btnModeGentle.invalidate()
        btnModeNormal.invalidate()
        btnModeFurious.invalidate()
    }

    /**
     * Runs once per view creation, after initViews. Setting the position slider here triggers its
     * listener, which saves the same value back to preferences. A saved preset is applied near the
     * end, so its track count overrides the value loaded from the style config.
     */
    private fun loadSettings() {
        val currentStyle = DanmakuStyleManager.getCurrentStyleConfig()
        
        // 加载滑块设置（基于当前样式配置）
        seekbarFontSize.progress = ((currentStyle.fontSize - 10f) / (24f - 10f) * 100).toInt().coerceIn(0, 100)
        seekbarSpeed.progress = ((currentStyle.speed - 0.5f) / (2.0f - 0.5f) * 100).toInt().coerceIn(0, 100)
        seekbarAlpha.progress = ((currentStyle.alpha - 0.2f) / (1.0f - 0.2f) * 100).toInt().coerceIn(0, 100)
        
        // 从 SharedPreferences 加载位置设置
        val prefs = requireContext().getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
        val savedPosition = prefs.getInt("danmaku_position", 0)
        seekbarPosition.progress = savedPosition
        updatePositionValue(savedPosition)
        
        // 加载轨道数设置
        val trackCount = currentStyle.trackCount
        // Out-of-range counts are clamped for the slider only. For example, trackCount 6 sets
        // progress 3, while the label is built from the raw value.
        seekbarTrackCount.progress = (trackCount - 1).coerceIn(0, 3) // 轨道数范围1-4，SeekBar范围0-3
        updateTrackCountValue(trackCount)
        
        // 加载颜色设置（直接从配置文件获取）
        selectedColors.clear()
        
        // 优先使用多颜色列表，否则使用单颜色
        val colorsToLoad = if (currentStyle.textColors.isNotEmpty()) {
            // textColors is used when it has entries; otherwise the single textColor stands in as
            // a one-item list.
            currentStyle.textColors
        } else {
            listOf(currentStyle.textColor)
        }
        
        // 添加所有颜色
        selectedColors.addAll(colorsToLoad)
        
        // 更新颜色选择UI（标记已选中的颜色）
        val selectedIndices = selectedColors.map { colorOptions.indexOf(it) }.filter { it >= 0 }.toSet()
        // When no loaded colour is in colorOptions, white is added and index 0 is highlighted. The
        // unmatched colours stay in selectedColors and are saved again on pause.
        if (selectedIndices.isNotEmpty()) {
            updateColorSelection(selectedIndices)
        } else {
            // 如果所有颜色都不在预设列表中，至少选中白色
            selectedColors.add(0xFFFFFFFF.toInt())
            updateColorSelection(setOf(0))
        }
        
        // 加载开关状态
        isDanmakuEnabled = prefs.getBoolean("danmaku_enabled", true)
        // This stored value is provisional; onResume corrects it against the running service right
        // after.
        updateDanmakuEnabledIcon()
        
        // 加载时间段开关
        isTimePeriodEnabled = prefs.getBoolean("time_period_enabled", false)
        updateTimePeriodEnabledState()
        
        // 加载选中的预设模式
        val lastSelectedMode = prefs.getString("selected_mode", null)
        selectedMode = lastSelectedMode
        // 如果存在保存的模式，应用它（这样轨道数、密度等参数会自动同步）
        if (selectedMode != null) {
            // Applying the preset rewrites the style config, moves the track slider and sends a
            // track-count broadcast every time the screen is shown with a saved mode.
            applyMode(selectedMode!!)
        }
        // 更新按钮状态
        updateModeButtonsState()
        
        // 加载时间段设置
        val startTime = prefs.getString("start_time", "07:30") ?: "07:30"
        // The elvis fallbacks repeat the defaults because getString is declared to return a
        // nullable String.
        val endTime = prefs.getString("end_time", "20:30") ?: "20:30"
        
        // The texts are set here, after the picker listeners exist; saveSettings later writes them
        // back as they appear.
        tvStartTime.text = startTime
        tvEndTime.text = endTime
    }

    /**
     * Only the container's visibility matters when the switch is off; the rows keep their
     * clickable flags, and their click handlers check isTimePeriodEnabled.
     */
    private fun updateTimePeriodEnabledState() {
        if (isTimePeriodEnabled) {
            ivTimePeriodEnabled.setImageResource(R.drawable.seton)
            // 开启时显示时间选择器
            llTimePickers.visibility = View.VISIBLE
            // 启用时间选择器的点击
            llTimePickers.findViewById<View>(R.id.fl_start_time)?.apply {
                isClickable = true
                isFocusable = true
            }
            llTimePickers.findViewById<View>(R.id.fl_end_time)?.apply {
                isClickable = true
                isFocusable = true
            }
        } else {
            ivTimePeriodEnabled.setImageResource(R.drawable.unseton)
            // 关闭时隐藏时间选择器
            llTimePickers.visibility = View.GONE
        }
    }

    /**
     * Only the image changes between states; alpha is 1.0 in both branches.
     */
    private fun updateDanmakuEnabledIcon() {
        if (isDanmakuEnabled) {
            // 开启状态
            ivDanmakuEnabled.setImageResource(R.drawable.seton)
            ivDanmakuEnabled.alpha = 1.0f
        } else {
            // 关闭状态
            ivDanmakuEnabled.setImageResource(R.drawable.unseton)
            ivDanmakuEnabled.alpha = 1.0f
        }
    }

    private fun saveSettings() {
        // Every field is written together in one apply, including the null selected_mode when no
        // preset is active, which removes the key.
        val prefs = requireContext().getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putBoolean("danmaku_enabled", isDanmakuEnabled)
            putBoolean("time_period_enabled", isTimePeriodEnabled)
            putString("start_time", tvStartTime.text.toString())
            putString("end_time", tvEndTime.text.toString())
            putString("selected_mode", selectedMode)
            putInt("danmaku_position", seekbarPosition.progress)
            apply()
        }
        
        // 使用 DanmakuStyleManager 统一管理样式配置
        val currentStyle = DanmakuStyleManager.getCurrentStyleConfig()
        val selectedColorsList = selectedColors.toList()
        
        // A slider still where the stored value put it keeps that value, so the truncation to
        // whole steps doesn't drift it on every save.
        fun sliderValue(progress: Int, stored: Float, min: Float, max: Float): Float =
            if (progress == ((stored - min) / (max - min) * 100).toInt().coerceIn(0, 100)) stored
            else min + (progress / 100f) * (max - min)

        // Example for sliderValue: a stored speed of 1.0 gives progress 33. If the slider is still
        // at 33, 1.0 is kept instead of becoming 0.995. Any other position is converted from its
        // progress. The track count is taken from the slider, so an out-of-range stored count is
        // saved clamped to 1..4.
        val newConfig = currentStyle.copy(
            fontSize = sliderValue(seekbarFontSize.progress, currentStyle.fontSize, 10f, 24f),
            textColor = selectedColorsList.firstOrNull() ?: 0xFFFFFFFF.toInt(),
            textColors = selectedColorsList,
            speed = sliderValue(seekbarSpeed.progress, currentStyle.speed, 0.5f, 2.0f),
            alpha = sliderValue(seekbarAlpha.progress, currentStyle.alpha, 0.2f, 1.0f),
            trackCount = seekbarTrackCount.progress + 1
        )
        // This full update also applies the colour set and track count, so values changed
        // elsewhere in these fields since the last read are replaced by what this screen shows.
        DanmakuStyleManager.updateStyleConfig(newConfig)
    }
}
