/*
 * Starts and stops DanmakuService from a single button, and shows an elapsed-time clock while the
 * service runs. A start goes straight to the service when MediaProjectionSingleton already holds a
 * valid permission. Otherwise it passes through the overlay and screen-capture permission screens,
 * whose results come back through the two launchers registered in onCreate. The start time is
 * saved to SharedPreferences, so when the view is rebuilt or resumed,
 * checkServiceStatusAndUpdateUI can compare the in-memory flag with the services that
 * ActivityManager reports. It then restores either the clock or the button. About 1.5 s after each
 * start, a broadcast asks for the floating sidebar.
 */
package com.example.danmaku.app.ui.home

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.example.danmaku.R
import com.example.danmaku.app.service.DanmakuService
import com.example.danmaku.app.ui.search.SearchFragment
import com.example.danmaku.app.utils.MediaProjectionSingleton
import com.example.danmaku.app.utils.PermissionUtils

class HomeFragment : Fragment() {

    /**
     * Both launchers are registered in onCreate because the activity-result API requires
     * registration before the fragment is started.
     */
    private lateinit var screenCaptureLauncher: ActivityResultLauncher<Intent>
    private lateinit var overlayPermissionLauncher: ActivityResultLauncher<Intent>
    
    /**
     * These views are set in onCreateView and always accessed with ?., so a call made while one is
     * unset is skipped.
     */
    private var launchButton: ImageView? = null
    private var countdownContainer: FrameLayout? = null
    private var countdownTimeText: TextView? = null
    /**
     * Runs the clock ticks on the main thread. It is created in onCreateView and set to null in
     * onDestroyView, which stops any further reposting.
     */
    private var countdownHandler: Handler? = null
    private var countdownRunnable: Runnable? = null
    /**
     * Holds the seconds shown on the clock. It is recomputed from serviceStartTime when the clock
     * starts and then advanced by one on each tick.
     */
    private var elapsedSeconds = 0
    /**
     * Decides whether the button starts or stops the service. checkServiceStatusAndUpdateUI
     * reconciles it with the real service state.
     */
    private var isDanmakuRunning = false
    
    // 用于存储服务启动时间
    private var serviceStartTime: Long = 0
    
    companion object {
        /**
         * The start time lives in its own preferences file, separate from the danmaku_settings
         * file that holds danmaku_enabled.
         */
        private const val PREFS_NAME = "danmaku_service_prefs"
        private const val KEY_SERVICE_START_TIME = "service_start_time"

        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screenCaptureLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK) {
                // The service is started only when the result is RESULT_OK and its data Intent is
                // non-null. The result code and the Intent are forwarded as extras so the service
                // can build the MediaProjection itself.
                result.data?.let { data ->
                    // 在后台启动直播服务（弹幕服务会在服务内部创建 MediaProjection）
                    val serviceIntent = Intent(requireContext(), DanmakuService::class.java).apply {
                        putExtra("resultCode", result.resultCode)
                        putExtra("data", data)
                        putExtra("use_existing_permission", false)
                        putExtra("force_harmony_mode", false)
                    }
                    // On API 26 and above, this requires the service to call startForeground
                    // shortly after it starts. On older versions it is a plain startService.
                    ContextCompat.startForegroundService(requireContext(), serviceIntent)
                    
                    // 保存弹幕状态
                    val prefs: SharedPreferences = 
                        requireContext().getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
                    // danmaku_enabled is written on every start and stop path in this class, so it
                    // follows the button state.
                    prefs.edit().putBoolean("danmaku_enabled", true).apply()

                    // 更新状态
                    isDanmakuRunning = true
                    // The start time is kept in memory and also persisted, so a rebuilt fragment
                    // can resume the clock from it.
                    serviceStartTime = System.currentTimeMillis()
                    saveServiceStartTime(serviceStartTime) // 保存服务启动时间
                    Log.d("HomeFragment", "弹幕服务已启动，等待服务创建 MediaProjection")
                    Toast.makeText(requireContext(), "直播已开始", Toast.LENGTH_SHORT).show()
                    showCountdownView()
                    
                    // 延迟显示悬浮窗，确保服务已完全启动并创建了 MediaProjection
                    Handler(Looper.getMainLooper()).postDelayed({
                        // 显示侧边悬浮窗
                        showFloatingSidebar()
                    }, 1500) // 延迟1.5秒，给服务足够时间创建 MediaProjection
                }
            } else {
                Toast.makeText(requireContext(), "需要屏幕录制权限才能开始直播", Toast.LENGTH_SHORT).show()
            }
        }
        
        overlayPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // Permission is checked again on return because the result code from the settings
            // screen is ignored.
            if (PermissionUtils.hasOverlayPermission(requireContext())) {
                // 悬浮窗权限已授予，继续启动弹幕
                checkAndStartDanmaku()
            } else {
                Toast.makeText(requireContext(), "需要悬浮窗权限才能开始直播", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_home, container, false)
        
        // 初始化视图
        launchButton = view.findViewById(R.id.launch_barrage_button_fragment)
        countdownContainer = view.findViewById(R.id.countdown_container)
        countdownTimeText = view.findViewById(R.id.tv_countdown_time)
        
        // 设置按钮点击事件
        launchButton?.setOnClickListener {
            handleLaunchButtonClick()
        }
        
        // 设置倒计时点击事件：点击停止按钮
        countdownContainer?.setOnClickListener {
            handleCountdownClick()
        }
        
        // Each new view gets a fresh Handler, because the previous one was dropped in
        // onDestroyView.
        countdownHandler = Handler(Looper.getMainLooper())
        
        // 设置搜索按钮点击事件
        view.findViewById<ImageView>(R.id.iv_search)?.setOnClickListener {
            showSearchFragment()
        }
        
        // 检查服务状态并更新UI
        checkServiceStatusAndUpdateUI()
        
        return view
    }
    
    /**
     * 显示搜索 Fragment
     */
    private fun showSearchFragment() {
        val searchFragment = SearchFragment.newInstance()
        // Replaces the activity's fragment container and adds the transaction to the back stack
        // under "search", so Back returns here. Nothing happens when there is no activity.
        activity?.supportFragmentManager?.beginTransaction()
            ?.replace(R.id.fragment_container, searchFragment)
            ?.addToBackStack("search")
            ?.commit()
    }
    
    override fun onResume() {
        super.onResume()
        // 当 Fragment 恢复时，检查服务状态
        checkServiceStatusAndUpdateUI()
    }
    
    /**
     * 检查服务状态并更新UI
     */
    private fun checkServiceStatusAndUpdateUI() {
        val isServiceRunning = isServiceRunning(DanmakuService::class.java)
        
        // Only the two mismatched cases change anything. When the flag and the service agree, the
        // current view is left as it is.
        if (isServiceRunning && !isDanmakuRunning) {
            // 服务正在运行但 UI 显示未运行，需要恢复状态
            isDanmakuRunning = true
            
            // 恢复服务启动时间
            serviceStartTime = getServiceStartTime()
            
            // 如果已保存启动时间，计算已运行时间
            if (serviceStartTime > 0) {
                // For example, a start time saved 125,700 ms ago gives 125 seconds, because
                // integer division drops the fraction.
                elapsedSeconds = ((System.currentTimeMillis() - serviceStartTime) / 1000).toInt()
            } else {
                // 如果未保存启动时间，使用当前时间作为启动时间
                serviceStartTime = System.currentTimeMillis()
                saveServiceStartTime(serviceStartTime)
                elapsedSeconds = 0
            }
            
            showCountdownView()
            Log.d("HomeFragment", "检测到服务正在运行，恢复计时器视图，已运行时间: ${elapsedSeconds}秒")
        } else if (!isServiceRunning && isDanmakuRunning) {
            // 服务未运行但 UI 显示正在运行，需要恢复状态
            isDanmakuRunning = false
            serviceStartTime = 0
            clearServiceStartTime()
            showLaunchButtonView()
            Log.d("HomeFragment", "检测到服务未运行，恢复按钮视图")
        }
    }
    
    /**
     * 检查服务是否在运行
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = requireContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches running services by fully qualified class name. On recent Android versions this
        // call reports only the caller's own services, which is all this check needs.
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
    
    /**
     * 处理启动按钮点击
     */
    private fun handleLaunchButtonClick() {
        // The same button starts the service when the flag is false and stops it otherwise.
        if (!isDanmakuRunning) {
            // 检查悬浮窗权限
            if (!PermissionUtils.hasOverlayPermission(requireContext())) {
                Toast.makeText(requireContext(), "需要悬浮窗权限才能开始", Toast.LENGTH_SHORT).show()
                // The start continues in the overlay launcher's callback, which calls
                // checkAndStartDanmaku once permission is granted.
                PermissionUtils.requestOverlayPermission(requireContext(), overlayPermissionLauncher)
                return
            }
            checkAndStartDanmaku()
        } else {
            // 停止弹幕
            stopDanmaku()
        }
    }

    /**
     * 检查并开始弹幕显示（提取出来以便权限检查后调用）
     */
    private fun checkAndStartDanmaku() {
        // 检查是否已经有有效的 MediaProjection 权限
        val mediaProjectionSingleton = MediaProjectionSingleton.getInstance()
        // A valid stored projection permission lets the service reuse it without showing the
        // capture prompt. Otherwise the prompt is launched, and the start continues in the
        // callback of screenCaptureLauncher.
        if (mediaProjectionSingleton.hasValidPermission()) {
            // 如果已经有权限，启动服务并使用现有权限
            val serviceIntent = Intent(requireContext(), DanmakuService::class.java).apply {
                putExtra("use_existing_permission", true)
                putExtra("force_harmony_mode", false)
            }
            ContextCompat.startForegroundService(requireContext(), serviceIntent)
            isDanmakuRunning = true
            serviceStartTime = System.currentTimeMillis()
            saveServiceStartTime(serviceStartTime) // 保存服务启动时间
            
            // 保存弹幕状态
            val prefs: SharedPreferences = 
                requireContext().getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
            prefs.edit().putBoolean("danmaku_enabled", true).apply()
            
            Log.d("HomeFragment", "弹幕服务已启动（使用已有权限）")
            Toast.makeText(requireContext(), "直播已开始", Toast.LENGTH_SHORT).show()
            showCountdownView()
            
            // 延迟显示悬浮窗，确保服务已完全启动
            Handler(Looper.getMainLooper()).postDelayed({
                // 显示侧边悬浮窗
                showFloatingSidebar()
            }, 1500) // 延迟1.5秒
        } else {
            // 如果没有有效权限，请求新权限
            PermissionUtils.requestScreenCapturePermission(requireActivity(), screenCaptureLauncher)
        }
    }

    /**
     * 停止弹幕显示
     */
    private fun stopDanmaku() {
        try {
            val serviceIntent = Intent(requireContext(), DanmakuService::class.java)
            // The state is cleared and the button is shown only after stopService returns. If any
            // step throws, the remaining steps are skipped and only an error toast appears.
            requireContext().stopService(serviceIntent)
            isDanmakuRunning = false
            serviceStartTime = 0
            clearServiceStartTime() // 清除服务启动时间
            
            // 保存弹幕状态
            val prefs: SharedPreferences = 
                requireContext().getSharedPreferences("danmaku_settings", Context.MODE_PRIVATE)
            prefs.edit().putBoolean("danmaku_enabled", false).apply()
            
            Log.d("HomeFragment", "弹幕服务已停止")
            Toast.makeText(requireContext(), "直播已结束", Toast.LENGTH_SHORT).show()
            showLaunchButtonView()
        } catch (e: Exception) {
            Log.e("HomeFragment", "Error stopping danmaku", e)
            Toast.makeText(requireContext(), "停止弹幕服务失败", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * 处理倒计时点击事件（停止直播）
     */
    private fun handleCountdownClick() {
        stopDanmaku()
    }

    /**
     * 显示倒计时视图（弹幕开启后）
     */
    private fun showCountdownView() {
        launchButton?.visibility = View.GONE
        countdownContainer?.visibility = View.VISIBLE
        // 如果没有启动时间，重置计数
        if (serviceStartTime == 0L) {
            elapsedSeconds = 0
        }
        startCountdown()
    }

    /**
     * 显示启动按钮（弹幕关闭后）
     */
    private fun showLaunchButtonView() {
        launchButton?.visibility = View.VISIBLE
        countdownContainer?.visibility = View.GONE
        stopCountdown()
    }

    /**
     * 开始倒计时（正计时）
     * 基于服务启动时间计算已运行时间，确保即使Fragment重新创建也能继续计时
     */
    private fun startCountdown() {
        // Removing any earlier runnable first keeps a single tick chain, so repeated calls never
        // make the clock count faster.
        stopCountdown() // 清除之前的倒计时
        
        // 如果服务启动时间已设置，计算已运行时间
        if (serviceStartTime > 0) {
            elapsedSeconds = ((System.currentTimeMillis() - serviceStartTime) / 1000).toInt()
        }
        
        // The current value is shown at once, and the first increment happens one second later.
        updateCountdownText()
        countdownRunnable = object : Runnable {
            override fun run() {
                // Each tick adds one instead of rereading the clock. Only a restart of the clock
                // resynchronises it with serviceStartTime.
                elapsedSeconds++
                updateCountdownText()
                // Reposting itself keeps the ticks going until stopCountdown removes the runnable
                // or the handler is set to null.
                countdownHandler?.postDelayed(this, 1000) // 每秒更新一次
            }
        }
        countdownHandler?.postDelayed(countdownRunnable!!, 1000) // 1秒后开始
    }

    /**
     * 停止倒计时
     */
    private fun stopCountdown() {
        // This also resets elapsedSeconds to 0, so a later startCountdown relies on
        // serviceStartTime to restore the value.
        countdownRunnable?.let { runnable ->
            countdownHandler?.removeCallbacks(runnable)
        }
        countdownRunnable = null
        elapsedSeconds = 0
    }

    /**
     * 更新倒计时文本（正计时，格式为 00:00:00）
     */
    private fun updateCountdownText() {
        // For example, 3725 s gives 1 h, 2 min and 5 s, shown as 01:02:05. Hours are not capped at
        // 24 and grow past two digits from 100 h.
        val hours = elapsedSeconds / 3600
        val minutes = (elapsedSeconds % 3600) / 60
        val seconds = elapsedSeconds % 60
        
        val timeString = String.format("%02d:%02d:%02d", hours, minutes, seconds)
        countdownTimeText?.text = timeString
    }
    
    /**
     * 发送显示悬浮窗广播
     */
    private fun showFloatingSidebar() {
        // This runs from a delayed post. If the fragment is no longer attached by then,
        // requireContext throws, and the catch only logs the error.
        try {
            // setPackage limits delivery of the broadcast to receivers in this app's own package.
            val intent = Intent("ACTION_SHOW_FLOATING_SIDEBAR")
            intent.setPackage(requireContext().packageName)
            requireContext().sendBroadcast(intent)
            Log.d("HomeFragment", "已发送显示悬浮窗广播")
        } catch (e: Exception) {
            Log.e("HomeFragment", "显示悬浮窗失败", e)
        }
    }
    
    /**
     * 保存服务启动时间到 SharedPreferences
     */
    private fun saveServiceStartTime(startTime: Long) {
        val prefs: SharedPreferences = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply writes to disk in the background, but the in-memory preferences update
        // immediately, so a following read sees the new value.
        prefs.edit().putLong(KEY_SERVICE_START_TIME, startTime).apply()
        Log.d("HomeFragment", "保存服务启动时间: $startTime")
    }
    
    /**
     * 从 SharedPreferences 获取服务启动时间
     */
    private fun getServiceStartTime(): Long {
        val prefs: SharedPreferences = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Returns 0 when nothing is stored, and callers treat 0 as "no known start time".
        return prefs.getLong(KEY_SERVICE_START_TIME, 0)
    }
    
    /**
     * 清除服务启动时间
     */
    private fun clearServiceStartTime() {
        val prefs: SharedPreferences = requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Removing the key makes getServiceStartTime fall back to 0.
        prefs.edit().remove(KEY_SERVICE_START_TIME).apply()
        Log.d("HomeFragment", "清除服务启动时间")
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stopping the clock removes the pending tick before the handler is dropped, so no tick
        // updates the destroyed view.
        stopCountdown()
        countdownHandler = null
        // The new view starts with the launch button, so the flag is recomputed from the service.
        isDanmakuRunning = false
    }
}
