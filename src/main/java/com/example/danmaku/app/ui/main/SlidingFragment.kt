/*
 * Shows one carousel page for a single app. newInstance packs the page's resource IDs, a
 * package-name prefix and a support flag into the fragment arguments, and onViewCreated reads them
 * back to fill the views. Tapping the icon scans the installed packages for the first name that
 * starts with the prefix. It then broadcasts the page's game name under ACTION_UPDATE_GAME and
 * launches that package. The view binding exists only between onCreateView and onDestroyView.
 */
package com.example.danmaku.app.ui.main

import android.content.Intent
import android.media.projection.MediaProjection
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment

import com.example.danmaku.R
import com.example.danmaku.app.utils.PermissionUtils
import com.example.danmaku.databinding.FragmentSlidingBinding

class SlidingFragment : Fragment(R.layout.fragment_sliding) {
    companion object {
        @JvmStatic
        fun newInstance(
            position: Int,
            iconResId: Int,
            bgResId: Int,
            appNameResId: Int,
            gameNameResId: Int,
            appPackage: String,
            supportStatus: Boolean
        ) = SlidingFragment().apply {
            // These keys must match the ones read in onViewCreated; gameNameResId is stored under
            // the key "appPackageResId", and both sides use that same key.
            arguments = Bundle().apply {
                putInt("position", position)
                putInt("iconResId", iconResId)
                putInt("bgResId", bgResId)
                putInt("appNameResId", appNameResId)
                putInt("appPackageResId", gameNameResId)
                putString("appPackage", appPackage)
                putBoolean("supportStatus", supportStatus)
            }
        }

        /**
         * A receiver must filter on this exact action and read the name from EXTRA_GAME_NAME,
         * because sendGameNameToService sends nothing else.
         */
        const val ACTION_UPDATE_GAME = "com.example.danmaku"
        const val EXTRA_GAME_NAME = "extra_game_name"
    }

    private var _binding : FragmentSlidingBinding? = null
    /**
     * Throws a NullPointerException if used before onCreateView or after onDestroyView, when
     * _binding is null.
     */
    private val binding get() = _binding!!

    private var iconResId: Int = 0
    private var bgResId: Int = 0
    private var appNameResId: Int = 0
    private var gameNameResId: Int = 0

    private var appPackage : String = ""
    private var supportStatus: Boolean = false
    /**
     * Holds the last name passed to sendGameNameToService.
     */
    private var gameName: String = ""

    private lateinit var overlayPermissionLauncher : ActivityResultLauncher<Intent>
    private var screenCapturePermissionLauncher : ActivityResultLauncher<Intent>? = null
    private var mediaProjection : MediaProjection? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSlidingBinding.inflate(inflater, container, false)
        return binding.root
    }

    private fun checkPermissionAndProceed(resultData : Intent) {
        if (PermissionUtils.hasOverlayPermission(requireContext())) {
            if (mediaProjection != null) {
                // 启动Service
                startService(resultData)
            }
        }
    }

    private fun startService(resultData : Intent) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            // Bundle.getInt returns 0 for a missing key, so a fragment created without newInstance
            // gets 0 for every resource ID.
            this.iconResId = it.getInt("iconResId")
            this.bgResId = it.getInt("bgResId")
            this.appNameResId = it.getInt("appNameResId")
            this.gameNameResId = it.getInt("appPackageResId")
            // A missing key makes getString return null, and toString on that null yields the text
            // "null", which then becomes the prefix that launchTargetApp matches.
            this.appPackage = it.getString("appPackage").toString()
            this.supportStatus = it.getBoolean("supportStatus")
        }

        Log.d("LaunchGameDebug", "SlidingFragment onViewCreated: iconResId: ${iconResId}, bgResId: ${bgResId}, appNameResId: ${appNameResId}, appPackage: ${appPackage}, supportStatus: ${supportStatus}")
        
        val ivAppBackground : ImageView = binding.ivAppBackground
        val ivAppIcon: ImageView = binding.ivAppIcon
        val tvAppName : TextView = binding.tvAppName
        val tvFutureSupport: TextView = binding.tvFutureSupport
        
        // setText with an Int treats the value as a string resource ID, so an ID of 0 from missing
        // arguments throws Resources.NotFoundException.
        tvAppName.setText(appNameResId)
        
        ivAppBackground.setImageResource(bgResId)
        ivAppIcon.setImageResource(iconResId)
        // 点击图标时启动应用
        ivAppIcon.setOnClickListener { launchTargetApp(appPackage, gameNameResId) }
        
        // INVISIBLE keeps the label's layout space. For example, supportStatus true hides the
        // label without moving the other views, and false shows it.
        tvFutureSupport.visibility = if (supportStatus) View.INVISIBLE else View.VISIBLE
    }

    /**
     * 启动目标应用
     * 根据包名前缀动态启动已安装的应用
     */
    private fun launchTargetApp(prefix: String, gameNameResId: Int) {
        // 记录当前启动的前缀和资源ID，方便调试
        Log.d("LaunchGameDebug", "Launching app with prefix: $prefix, appPackageResId: $gameNameResId")
        try {
            // 获取设备上所有已安装的应用
            val packages = requireActivity().packageManager.getInstalledPackages(0)
            Log.d("LaunchGameDebug", "=== 检查已安装的应用包名 ===")
            Log.d("LaunchGameDebug", "=== 检查完毕 ===")
            Log.d("LaunchGameDebug", "开始匹配包名，目标prefix: $prefix")

            // 查找匹配指定包名前缀的应用
            val matchingApps = packages.filter { pkg ->
                Log.d("LaunchGameDebug", "正在检查包名: ${pkg.packageName}")
                // This is a plain prefix test, so a prefix "com.abc" matches "com.abc.game" and
                // also "com.abcd".
                val startsWith = pkg.packageName.startsWith(prefix)
                if (startsWith) {
                    Log.d("LaunchGameDebug", "默认前缀匹配成功: ${pkg.packageName}")
                }
                Log.d("LaunchGameDebug", "包名 ${pkg.packageName} 匹配结果: $startsWith")
                startsWith
            }
            Log.d("LaunchGameDebug", "匹配到的应用数量: ${matchingApps.size}")
            matchingApps.forEachIndexed { index, pkg ->
                Log.d("LaunchGameDebug", "匹配结果 $index: ${pkg.packageName}")
            }

            if (matchingApps.isNotEmpty()) {
                // 启动第一个匹配的应用
                val targetPackageName = matchingApps.first().packageName
                Log.d("LaunchGameDebug", "准备启动应用: $targetPackageName")
                // Returns null when the package has no launcher activity, which leads to the "not
                // found" toast below.
                val intent = requireActivity().packageManager.getLaunchIntentForPackage(targetPackageName)

                if (intent != null) {
                    // getString throws for an invalid resource ID; the catch block below turns
                    // that into the failure toast.
                    val gameName = getString(gameNameResId)
                    Log.d("LaunchGameDebug", "发送游戏名称到服务: $gameName (来自资源ID: $gameNameResId)")
                    // The broadcast goes out before startActivity and only when a launch intent
                    // exists, so a listener never hears about a game that could not be started.
                    sendGameNameToService(gameName) // 发送游戏名称到 Service
                    // Starts the game in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    Toast.makeText(requireContext(), "已启动 $targetPackageName", Toast.LENGTH_SHORT).show()
                } else {
                    Log.e("LaunchGameDebug", "无法获取启动Intent: $targetPackageName")
                    Toast.makeText(requireContext(), "未找到可启动的应用", Toast.LENGTH_SHORT).show()
                }
            } else {
                Log.e("LaunchGameDebug", "未找到匹配的应用，目标prefix: $prefix")
                Toast.makeText(requireContext(), "未找到匹配的应用，请确认已安装对应游戏", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e("LaunchGameDebug", "启动应用失败", e)
            e.printStackTrace()
            Toast.makeText(requireContext(), "启动失败，请稍后重试", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 发送游戏名称到 Service
     */
    private fun sendGameNameToService(mGameName: String) {
        gameName = mGameName
        Log.d("GameNameDebug", "SlidingFragment sending game name: $gameName")
        // 以广播形式发送游戏名称
        val intent = Intent(ACTION_UPDATE_GAME).apply {
            putExtra(EXTRA_GAME_NAME, gameName)
        }
        requireContext().sendBroadcast(intent)
    }

    /**
     * 展示已安装的应用包名列表
     * 用于调试和帮助用户确认应用包名
     */
    private fun showInstalledPackages() {
        try {
            val packages = requireActivity().packageManager.getInstalledPackages(0)
            val gamePackages = packages.map { it.packageName }.filter { packageName ->
                packageName.contains("mihoyo", ignoreCase = true) ||
                packageName.contains("yuanshen", ignoreCase = true) ||
                packageName.contains("genshin", ignoreCase = true) ||
                packageName.contains("ys", ignoreCase = true) ||
                packageName.contains("hoyoverse", ignoreCase = true) ||
                packageName.contains("papegames", ignoreCase = true)
            }

            if (gamePackages.isNotEmpty()) {
                val message = "找到的游戏相关应用:\n${gamePackages.joinToString("\n")}"
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
                Log.d("LaunchGameDebug", "游戏相关应用包名: $gamePackages")
            } else {
                Toast.makeText(requireContext(), "未找到任何游戏相关应用", Toast.LENGTH_SHORT).show()
                Log.d("LaunchGameDebug", "未找到任何游戏相关应用")
            }
        } catch (e: Exception) {
            Log.e("LaunchGameDebug", "获取应用包名失败", e)
            Toast.makeText(requireContext(), "获取应用信息失败", Toast.LENGTH_SHORT).show()
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment can outlive its view, for example while the carousel keeps it off-screen,
        // so dropping the binding stops it from holding destroyed views.
        _binding = null
    }
}
