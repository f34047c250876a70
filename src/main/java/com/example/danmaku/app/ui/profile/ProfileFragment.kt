/*
 * Drives a profile screen. onViewCreated binds the views once, then fills them first from the
 * locally stored user record and then from a network fetch, and onResume repeats the fetch. Both
 * loads read the token or userId from UserInfoRepositorySingleton's current user and pass the
 * record to updateUserInfoUI. That method derives points, check-in count, tag, join days and the
 * check-in button state. A check-in tap disables the button and calls dailyCheckIn; on code 200 it
 * adds two fading banners to the activity's content view and reloads the profile, while the
 * isLoadingUserInfo flag keeps to one fetch at a time.
 */
package com.example.danmaku.app.ui.profile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.database.UserInfo
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.ui.main.RechargeActivity
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.ImageLoader

import kotlinx.coroutines.launch

/**
 * 个人页Fragment
 * 显示用户信息和签到奖励
 */
class ProfileFragment : Fragment() {

    /**
     * View references stay null until initViews runs; every write goes through a safe call, so a
     * missing view is skipped rather than crashing.
     */
    private var ivAvatar: ImageView? = null
    private var tvNickname: TextView? = null
    private var tvUserTag: TextView? = null
    private var tvJoinDays: TextView? = null
    private var tvPoints: TextView? = null
    private var btnCheckin: TextView? = null
    /**
     * Read in initViews before any state change replaces it, so the unchecked branch of
     * updateCheckinButtonState can put the layout's own background back after the checked drawable
     * was set.
     */
    private var checkinDefaultBackground: android.graphics.drawable.Drawable? = null
    private var tvTotalCheckin: TextView? = null
    private var tvTodayReward: TextView? = null
    
    /**
     * Written only by the network path in loadUserInfo; the cached path displays its record
     * without storing it here.
     */
    private var userInfo: UserInfo? = null
    /**
     * Set before the coroutine starts and cleared in its finally block. So onViewCreated followed
     * at once by onResume sends one request, and the second call logs and returns.
     */
    private var isLoadingUserInfo = false  // 防止重复请求用户信息
    
    companion object {
        fun newInstance(): ProfileFragment {
            return ProfileFragment()
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // 初始化视图
        initViews(view)
        
        // 设置点击监听器
        setupClickListeners(view)
        
        // 只在首次创建时设置默认值
        if (savedInstanceState == null) {
            // Placeholders are written only on a fresh creation; in both cases the two loads below
            // overwrite the fields when they deliver data.
            setDefaultValues()
        }
        
        // 加载缓存的用户信息（快速显示）
        loadCachedUserInfo()
        
        // 加载用户信息（从API获取最新数据）
        loadUserInfo()
    }
    
    /**
     * 当Fragment从后台返回时刷新用户信息
     */
    override fun onResume() {
        super.onResume()
        // 刷新用户信息，确保显示最新的签到状态
        if (isAdded) {
            // onResume also runs right after the first onViewCreated, so this call usually finds a
            // load in progress and is skipped by the flag.
            loadUserInfo()
        }
    }
    
    /**
     * 设置默认值
     */
    private fun setDefaultValues() {
        // 设置默认积分值
        tvNickname?.text = "加载中..."
        // Same values as the null branch of updateUserInfoUI, except the nickname reads as loading
        // instead of logged out.
        tvPoints?.text = "0"
        tvTotalCheckin?.text = "0"
        tvTodayReward?.text = "0"
        tvUserTag?.text = "#新用户"
        tvJoinDays?.text = "加入叠叠社的第 0 天"
    }
    
    private fun initViews(view: View) {
        ivAvatar = view.findViewById(R.id.iv_avatar)
        tvNickname = view.findViewById(R.id.tv_nickname)
        tvUserTag = view.findViewById(R.id.tv_user_tag)
        tvJoinDays = view.findViewById(R.id.tv_join_days)
        tvPoints = view.findViewById(R.id.tv_points)
        btnCheckin = view.findViewById(R.id.btn_checkin)
        // Must follow the btnCheckin lookup and come before any call to updateCheckinButtonState,
        // or the saved background would be null or already replaced.
        checkinDefaultBackground = btnCheckin?.background
        tvTotalCheckin = view.findViewById(R.id.tv_total_checkin)
        tvTodayReward = view.findViewById(R.id.tv_today_reward)
    }
    
    private fun setupClickListeners(view: View) {
        // 签到按钮
        btnCheckin?.setOnClickListener {
            // handleCheckin does its own guarding against a checked state and repeat taps, so the
            // listener stays attached in every state.
            handleCheckin()
        }
        
        // 点击积分区域跳转到充值页
        tvPoints?.setOnClickListener {
            // Both the points value and the promotion banner open the same recharge screen.
            val intent = Intent(requireContext(), RechargeActivity::class.java)
            startActivity(intent)
        }
        
        // 推广横幅跳转到充值页
        val llPromotionBanner = view.findViewById<LinearLayout>(R.id.ll_promotion_banner)
        llPromotionBanner?.setOnClickListener {
            val intent = Intent(requireContext(), RechargeActivity::class.java)
            startActivity(intent)
        }
        
        // 复制联系方式按钮
        val btnCopyContact = view.findViewById<TextView>(R.id.btn_copy_contact)
        btnCopyContact?.setOnClickListener {
            // copyToClipboard also shows a toast containing the copied text.
            copyToClipboard("123456789", "联系方式")
        }
        
        // 提交反馈 - 打开邮箱
        val llSubmitFeedback = view.findViewById<LinearLayout>(R.id.ll_submit_feedback)
        llSubmitFeedback?.setOnClickListener {
            openEmailFeedback()
        }
        
        // 分享
        val llShare = view.findViewById<LinearLayout>(R.id.ll_share)
        llShare?.setOnClickListener {
            handleShare()
        }
        
        // 商务合作 - 复制邮箱地址
        val llBusiness = view.findViewById<LinearLayout>(R.id.ll_business)
        llBusiness?.setOnClickListener {
            copyToClipboard("contact@mail.example", "商务合作邮箱")
        }
        
        // 权限设置
        val llPermissions = view.findViewById<LinearLayout>(R.id.ll_permissions)
        llPermissions?.setOnClickListener {
            // Fully qualified because this activity class is not imported at the top.
            val intent = Intent(requireContext(), com.example.danmaku.app.ui.main.PermissionSettingsActivity::class.java)
            startActivity(intent)
        }
        
        // 点击头像跳转到个人中心页面
        ivAvatar?.setOnClickListener {
            val intent = Intent(requireContext(), com.example.danmaku.app.ui.main.PersonalCenterActivity::class.java)
            startActivity(intent)
        }
    }
    
    /**
     * 加载缓存的用户信息（快速显示）
     */
    private fun loadCachedUserInfo() {
        // requireContext throws once the fragment is detached, so every entry point checks isAdded
        // first.
        if (!isAdded) return
        
        lifecycleScope.launch {
            try {
                val context = requireContext()
                val repository = UserInfoRepositorySingleton.getInstance(context)
                
                // 获取当前登录用户
                val currentUser = repository.currentUser.value
                if (currentUser == null) {
                    return@launch
                }
                
                val userId = currentUser.userId
                // A missing current user or a blank userId ends the coroutine without touching the
                // UI, leaving the defaults or earlier data on screen.
                if (userId.isNullOrBlank()) {
                    return@launch
                }
                
                // 从本地数据库获取缓存的用户信息
                val cachedUserInfo = repository.getUserInfoSync(userId)
                
                // isAdded is checked again after the lookup because the fragment may have detached
                // by then; a null record leaves the screen unchanged.
                if (cachedUserInfo != null && isAdded) {
                    updateUserInfoUI(cachedUserInfo)
                    Log.d("ProfileFragment", "显示缓存的用户信息: ${cachedUserInfo.nickname}")
                }
            } catch (e: Exception) {
                // Failures here are only logged; the network load that follows is independent and
                // still runs.
                Log.e("ProfileFragment", "加载缓存用户信息失败", e)
            }
        }
    }
    
    /**
     * 加载用户信息
     * 从UserInfoRepository获取用户信息
     */
    private fun loadUserInfo() {
        if (!isAdded) return
        
        // 如果正在加载中，直接返回，防止重复请求
        if (isLoadingUserInfo) {
            // The flag is a plain field read and written on the main thread by lifecycleScope
            // coroutines, so no locking is involved.
            Log.d("ProfileFragment", "用户信息正在加载中，跳过重复请求")
            return
        }
        
        isLoadingUserInfo = true
        
        lifecycleScope.launch {
            try {
                val context = requireContext()
                val repository = UserInfoRepositorySingleton.getInstance(context)
                
                // 获取当前登录用户
                val currentUser = repository.currentUser.value
                val token = currentUser?.token
                // Unlike the cached path, a missing user or a blank token resets the screen to the
                // logged-out values.
                if (currentUser == null || token.isNullOrBlank()) {
                    if (isAdded) {
                        updateUserInfoUI(null)
                    }
                    return@launch
                }
                
                // 直接从网络获取最新用户信息
                val userInfo = repository.getUserInfoFromApi(token)
                // The qualified receiver is needed because the local val of the same name shadows
                // the field.
                this@ProfileFragment.userInfo = userInfo
                if (isAdded) {
                    // Whatever getUserInfoFromApi returns goes straight to updateUserInfoUI, which
                    // shows logged-out values for null.
                    updateUserInfoUI(userInfo)
                }
            } catch (e: Exception) {
                Log.e("ProfileFragment", "加载用户信息失败", e)
                if (isAdded) {
                    updateUserInfoUI(null)
                }
            } finally {
                // Runs on early return and on exceptions too, so a failed or unauthenticated load
                // cannot block later ones.
                isLoadingUserInfo = false
            }
        }
    }
    
    /**
     * 更新用户信息UI
     */
    private fun updateUserInfoUI(userInfo: com.example.danmaku.app.data.database.UserInfo?) {
        // A non-null record fills every field from its data; null means not logged in or failed,
        // and resets the same fields to fixed placeholders.
        if (userInfo != null) {
            tvNickname?.text = userInfo.nickname ?: "未设置昵称"
            
            // 调试：记录头像信息（使用Logcat）
            Log.d("ProfileFragment", "========== 更新用户头像 ==========")
            Log.d("ProfileFragment", "用户UUID: ${userInfo.uuid}")
            Log.d("ProfileFragment", "用户昵称: ${userInfo.nickname}")
            Log.d("ProfileFragment", "头像URL (icon): ${userInfo.icon}")
            Log.d("ProfileFragment", "头像URL是否为空: ${userInfo.icon.isNullOrBlank()}")
            
            // 设置头像 - 无论是否有真实头像，都要显示
            if (!userInfo.icon.isNullOrBlank() && ivAvatar != null) {
                Log.d("ProfileFragment", "开始加载头像: ${userInfo.icon}")
                ImageLoader.loadImage(
                    context = requireContext(),
                    imageUrl = userInfo.icon,
                    imageView = ivAvatar!!,
                    placeholderResId = R.drawable.avater
                )
            } else {
                // 如果没有头像，使用默认头像
                Log.w("ProfileFragment", "头像URL为空或ImageView未初始化，使用默认头像")
                ivAvatar?.setImageResource(R.drawable.avater)
            }
            Log.d("ProfileFragment", "======================================")
            
            // 设置积分
            tvPoints?.text = userInfo.cota.toString()
            
            // 设置签到信息
            tvTotalCheckin?.text = userInfo.checkinNumber.toString()
            // Matches the 10000 passed to showPointsAddedDialog after a successful check-in.
            tvTodayReward?.text = "10000" // 固定显示10000积分
            
            // 更新签到按钮状态
            updateCheckinButtonState(userInfo.checkinToday)
            
            // 设置用户标签（根据签到次数）
            tvUserTag?.text = getUserTag(userInfo.checkinNumber)
            
            // 计算加入天数
            val joinDays = calculateJoinDays(userInfo.registrationTime)
            // For a registration date two days before today, calculateJoinDays yields 3, giving
            // the third-day text.
            tvJoinDays?.text = "加入叠叠社的第 $joinDays 天"
        } else {
            // 未登录或加载失败
            tvNickname?.text = "未登录"
            tvPoints?.text = "0"
            tvTotalCheckin?.text = "0"
            tvTodayReward?.text = "0"
            tvUserTag?.text = "#新用户"
            tvJoinDays?.text = "加入叠叠社的第 0 天"
        }
    }
    
    /**
     * 获取用户标签
     */
    private fun getUserTag(checkinNumber: Int): String {
        // Checked from the highest threshold down, so the first match wins: 120 gives the first
        // tag, 75 the second, 20 the third, and 19 or any negative count the default.
        return when {
            checkinNumber >= 100 -> "#江湖老手"
            checkinNumber >= 50 -> "#江湖新星"
            checkinNumber >= 20 -> "#初入江湖"
            else -> "#新用户"
        }
    }
    
    /**
     * 计算加入天数
     */
    private fun calculateJoinDays(registrationTime: String?): Int {
        // A null or blank date shows day 0, the same as the logged-out text.
        if (registrationTime.isNullOrBlank()) {
            return 0
        }
        
        return try {
            // parse reads from the start of the string and stops after the date, so trailing text
            // such as a time is ignored; the time of day counts as midnight in the default zone.
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            val regDate = sdf.parse(registrationTime) ?: return 0
            val now = java.util.Calendar.getInstance()
            val diff = now.timeInMillis - regDate.time
            // Whole days elapsed, truncated: registered at midnight and now 15:00 the same day
            // gives 15 h, so 0 days and a result of 1; two days earlier at the same hour gives 63
            // h, so 2 days and a result of 3.
            val days = (diff / (1000 * 60 * 60 * 24)).toInt()
            days + 1 // 加1是因为第一天也算
        } catch (e: Exception) {
            Log.e("ProfileFragment", "计算加入天数失败", e)
            // An unparseable date logs and returns 0 rather than failing the whole UI update.
            0
        }
    }
    
    /**
     * 更新签到按钮状态
     */
    private fun updateCheckinButtonState(isCheckedIn: Boolean) {
        btnCheckin?.let { button ->
            if (isCheckedIn) {
                // The label also serves as state, because handleCheckin compares the text against
                // this label to ignore taps.
                button.text = "已签到"
                button.background = ContextCompat.getDrawable(requireContext(), R.drawable.btn_checkin_checked_background)
                // The unchecked branch restores the layout's original background.
                button.isClickable = false
                button.isFocusable = false
            } else {
                button.text = "签到"
                // Restores the background captured in initViews instead of loading a drawable.
                button.background = checkinDefaultBackground
                button.isClickable = true
                button.isFocusable = true
            }
        }
    }
    
    /**
     * 处理签到
     */
    private fun handleCheckin() {
        // Returns quietly when the view was never bound.
        val button = btnCheckin ?: return
        
        // 如果已签到，不处理
        if (button.text == "已签到") {
            return
        }
        
        // 禁用按钮
        button.isClickable = false
        button.isFocusable = false
        
        lifecycleScope.launch {
            try {
                val context = requireContext()
                val repository = UserInfoRepositorySingleton.getInstance(context)
                
                // 获取当前登录用户
                val currentUser = repository.currentUser.value
                val token = currentUser?.token
                if (currentUser == null || token.isNullOrBlank()) {
                    // The button is re-enabled here because no request was made.
                    FixedToast.showShort(requireContext(), "请先登录")
                    button.isClickable = true
                    button.isFocusable = true
                    return@launch
                }
                
                // 调用签到API
                val result = repository.dailyCheckIn(token)
                
                // Result has the two branches handled here; each one either marks success or
                // restores the button.
                when (result) {
                    is Result.Success -> {
                        val checkinResponse = result.data
                        // A Success wrapper with any code other than 200 counts as a failure and
                        // shows the server message, with a fixed fallback when it is null.
                        if (checkinResponse.code == 200) {
                            // 签到成功，更新按钮状态
                            button.text = "已签到"
                            button.background = ContextCompat.getDrawable(requireContext(), R.drawable.btn_checkin_checked_background)
                            
                            // 显示成功提示
                            showCheckinSuccessDialog()
                            
                            // 延迟显示"积分+10000"提示
                            view?.postDelayed({
                                // Posted on the fragment's view 400 ms later so the points banner
                                // follows the first one; if the view is already gone, nothing is
                                // posted.
                                showPointsAddedDialog(10000)
                            }, 400)
                            
                            // 重新加载用户信息以更新统计
                            loadUserInfo()
                        } else {
                            FixedToast.showShort(requireContext(), checkinResponse.message ?: "签到失败")
                            button.isClickable = true
                            button.isFocusable = true
                        }
                    }
                    is Result.Error -> {
                        Log.e("ProfileFragment", "签到失败", result.exception)
                        FixedToast.showShort(requireContext(), "签到失败，请重试")
                        button.isClickable = true
                        button.isFocusable = true
                    }
                }
            } catch (e: Exception) {
                // Also reached when requireContext throws after the fragment detaches, in which
                // case the toast call here throws again inside the coroutine.
                Log.e("ProfileFragment", "签到异常", e)
                FixedToast.showShort(requireContext(), "签到失败，请重试")
                button.isClickable = true
                button.isFocusable = true
            }
        }
    }
    
    /**
     * 显示签到成功弹窗
     */
    private fun showCheckinSuccessDialog() {
        // 获取根布局
        val rootView = activity?.window?.decorView?.findViewById<ViewGroup>(android.R.id.content) ?: return
        
        // 移除可能已存在的toast
        rootView.findViewById<View>(R.id.top_toast_container)?.let {
            (it.parent as? ViewGroup)?.removeView(it)
        }
        
        // 加载自定义布局
        val toastView = LayoutInflater.from(requireContext())
            .inflate(R.layout.top_toast_notification, null)
        // The fixed id lets the next call find and remove this banner before adding a new one, so
        // repeated check-ins never stack them.
        toastView.id = R.id.top_toast_container
        
        // 设置内容
        val iconView = toastView.findViewById<ImageView>(R.id.iv_toast_icon)
        val messageView = toastView.findViewById<TextView>(R.id.tv_toast_message)
        
        // 设置图标为圆形裁剪
        iconView.outlineProvider = object : android.view.ViewOutlineProvider() {
            override fun getOutline(view: android.view.View, outline: android.graphics.Outline) {
                // Before layout the width and height are 0, so a fixed 28 dp circle is used; at
                // density 3.0 that is an 84 px oval.
                val size = minOf(view.width, view.height)
                if (size > 0) {
                    outline.setOval(0, 0, size, size)
                } else {
                    // 如果尺寸还未测量，使用固定尺寸
                    val actualSize = (28 * view.context.resources.displayMetrics.density).toInt()
                    outline.setOval(0, 0, actualSize, actualSize)
                }
            }
        }
        // The outline only clips because clipToOutline is switched on here.
        iconView.clipToOutline = true
        
        // 设置文本颜色#FA8CBD
        val message = "签到成功!"
        // The span runs over the whole message, from index 0 to its length.
        val spannableString = SpannableString(message)
        spannableString.setSpan(
            ForegroundColorSpan(Color.parseColor("#FA8CBD")),
            0,
            message.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        messageView.text = spannableString
        
        // 设置位置（顶部居中）
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            // Offset is 4% of the screen height in pixels: a 2400 px tall screen gives a 96 px top
            // margin.
            topMargin = (resources.displayMetrics.heightPixels * 0.04).toInt() // 4%的高度
        }
        
        // 添加到根布局
        rootView.addView(toastView, layoutParams)
        
        // 设置初始透明度
        toastView.alpha = 0f
        
        // 淡入动画
        toastView.animate()
            .alpha(1f)
            .setDuration(300)
            .start()
        
        // 3秒后淡出并移除
        toastView.postDelayed({
            // After 3000 ms the banner fades for 300 ms and is then detached; the parent check
            // covers a banner already removed by a newer call.
            toastView.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    (toastView.parent as? ViewGroup)?.removeView(toastView)
                }
                .start()
        }, 3000)
    }
    
    /**
     * 显示"积分+XXXX"提示弹窗
     */
    private fun showPointsAddedDialog(points: Int) {
        // 获取根布局
        val rootView = activity?.window?.decorView?.findViewById<ViewGroup>(android.R.id.content) ?: return
        
        // 移除可能已存在的toast
        rootView.findViewById<View>(R.id.points_toast_container)?.let {
            (it.parent as? ViewGroup)?.removeView(it)
        }
        
        // 加载自定义布局
        val toastView = LayoutInflater.from(requireContext())
            .inflate(R.layout.top_toast_notification, null)
        // A different id from the check-in banner, so both can be shown at once and each call
        // replaces only its own kind.
        toastView.id = R.id.points_toast_container
        
        // 设置内容
        val iconView = toastView.findViewById<ImageView>(R.id.iv_toast_icon)
        val messageView = toastView.findViewById<TextView>(R.id.tv_toast_message)
        
        // 设置图标尺寸（24dp）
        val iconSizeDp = 24
        // Truncated to whole pixels: at density 2.75, 24 dp gives 66 px.
        val iconSizePx = (iconSizeDp * resources.displayMetrics.density).toInt()
        // Changes the layout params the inflated icon already has, so the icon takes the 24 dp
        // size when the banner is laid out.
        iconView.layoutParams.width = iconSizePx
        iconView.layoutParams.height = iconSizePx
        // 使用充值图标显示
        iconView.setImageResource(R.drawable.recharge)
        iconView.scaleType = ImageView.ScaleType.CENTER_CROP
        
        // 设置图标为圆形裁剪
        iconView.outlineProvider = object : android.view.ViewOutlineProvider() {
            override fun getOutline(view: android.view.View, outline: android.graphics.Outline) {
                val size = minOf(view.width, view.height)
                if (size > 0) {
                    outline.setOval(0, 0, size, size)
                } else {
                    // 如果尺寸还未测量，使用固定尺寸
                    val actualSize = (24 * view.context.resources.displayMetrics.density).toInt()
                    outline.setOval(0, 0, actualSize, actualSize)
                }
            }
        }
        iconView.clipToOutline = true
        
        // 设置文本颜色#FA8CBD
        val message = "积分+$points"
        val spannableString = SpannableString(message)
        spannableString.setSpan(
            ForegroundColorSpan(Color.parseColor("#FA8CBD")),
            0,
            message.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        messageView.text = spannableString
        
        // 设置位置（顶部居中，在签到提示下方）
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            // Sits 40 dp below the check-in banner's offset: a 2400 px screen at density 3.0 gives
            // 96 + 120 = 216 px.
            topMargin = (resources.displayMetrics.heightPixels * 0.04).toInt() + dpToPx(40) // 签到提示下方
        }
        
        // 添加到根布局
        rootView.addView(toastView, layoutParams)
        
        // 设置初始透明度
        toastView.alpha = 0f
        
        // 淡入动画
        toastView.animate()
            .alpha(1f)
            .setDuration(300)
            .start()
        
        // 3秒后淡出并移除
        toastView.postDelayed({
            // Same fade-and-remove sequence as the check-in banner, on its own 3000 ms timer.
            toastView.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    (toastView.parent as? ViewGroup)?.removeView(toastView)
                }
                .start()
        }, 3000)
    }
    
    /**
     * 处理分享
     */
    private fun handleShare() {
        try {
            val context = requireContext()
            val currentUser = UserInfoRepositorySingleton.getInstance(context).currentUser.value
            
            // With a logged-in user whose userId is not blank, that id goes into the message as
            // the invite code and a different download link is used; otherwise a generic message
            // is shared.
            val shareText = if (currentUser != null && !currentUser.userId.isNullOrBlank()) {
                // 使用实际用户ID作为邀请码
                "🎮 叠叠社 - 智能弹幕助手\n\n" +
                "一款超好用的游戏弹幕助手，让你的游戏更有趣！\n\n" +
                "我的邀请码：${currentUser.userId}\n" +
                "下载链接：https://downloads.example/starter/android/%E5%8F%A0%E5%8F%A0%E7%A4%BE.apk\n\n" +
                "快来一起玩吧！"
            } else {
                // 未登录时显示通用的下载地址
                "🎮 叠叠社 - 智能弹幕助手\n\n" +
                "一款超好用的应用弹幕助手，让你的使用应用更有趣！\n\n" +
                "下载链接：https://www.app.example/download\n\n" +
                "快来一起玩吧！"
            }
            
            // 创建分享Intent
            val shareIntent = android.content.Intent().apply {
                action = android.content.Intent.ACTION_SEND
                type = "text/plain"
                putExtra(android.content.Intent.EXTRA_TEXT, shareText)
                putExtra(android.content.Intent.EXTRA_SUBJECT, "叠叠社 - 智能弹幕助手")
            }
            
            // 使用系统分享选择器
            val chooser = android.content.Intent.createChooser(shareIntent, "分享给好友")
            
            // 检查是否有可用的分享应用
            if (shareIntent.resolveActivity(requireContext().packageManager) != null) {
                startActivity(chooser)
            } else {
                // 如果没有可用的分享应用，复制到剪贴板
                copyToClipboard(shareText, "分享内容")
                FixedToast.showShort(
                    requireContext(),
                    "已复制分享内容到剪贴板"
                )
            }
        } catch (e: Exception) {
            Log.e("ProfileFragment", "分享失败", e)
            // Any failure while building or starting the share ends with a logged error and a
            // retry toast.
            FixedToast.showShort(requireContext(), "分享失败，请重试")
        }
    }
    
    /**
     * 打开邮箱反馈
     */
    private fun openEmailFeedback() {
        try {
            val emailIntent = android.content.Intent(android.content.Intent.ACTION_SENDTO).apply {
                // ACTION_SENDTO with a mailto URI is answered by mail apps only; the subject and
                // body are passed as extras.
                data = Uri.parse("mailto:contact@mail.example")
                putExtra(android.content.Intent.EXTRA_SUBJECT, "用户反馈")
                putExtra(android.content.Intent.EXTRA_TEXT, "您好，\n\n")
            }
            
            // 检查是否有可用的邮箱应用
            if (emailIntent.resolveActivity(requireContext().packageManager) != null) {
                startActivity(android.content.Intent.createChooser(emailIntent, "选择邮件应用"))
            } else {
                // 如果没有邮箱应用，复制邮箱地址到剪贴板
                copyToClipboard("contact@mail.example", "反馈邮箱")
                FixedToast.showShort(
                    requireContext(),
                    "未找到邮件应用，已复制邮箱地址到剪贴板"
                )
            }
        } catch (e: Exception) {
            Log.e("ProfileFragment", "打开邮箱失败", e)
            // 降级方案：复制邮箱地址到剪贴板
            copyToClipboard("contact@mail.example", "反馈邮箱")
            FixedToast.showShort(requireContext(), "打开邮箱失败，已复制邮箱地址到剪贴板")
        }
    }
    
    /**
     * 复制内容到剪贴板
     */
    private fun copyToClipboard(text: String, label: String) {
        // Called only from click handlers, while the fragment is attached, so requireContext holds
        // here.
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(label, text)
        clipboard.setPrimaryClip(clip)
        // The toast echoes the full copied text, so for the share fallback it repeats the whole
        // share message.
        FixedToast.showShort(requireContext(), "已复制: $text")
    }
    
    /**
     * dp转px
     */
    private fun dpToPx(dp: Int): Int {
        // Truncates toward zero: 40 dp at density 3.0 gives 120 px, and at 2.625 it gives 105 px.
        return (dp * resources.displayMetrics.density).toInt()
    }
}
