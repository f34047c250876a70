/*
 * Shows the signed-in user's profile screen and lets the user edit the nickname and avatar, link a
 * phone, QQ or WeChat account, manage AI clones, log out, or start account deletion. onCreate
 * wires the click handlers and then calls loadUserInfo, which fetches the profile through the
 * shared UserInfoRepository, fills the labels, syncs the user's own clone into ClonePreferences
 * and refreshes the clone row. The bind and edit flows call the repository from lifecycleScope
 * coroutines and report through toasts; a successful QQ or WeChat bind reloads the profile. The
 * cached icon URL and introduction from the last load are sent back with every nickname or avatar
 * update.
 */
package com.example.danmaku.app.ui.main

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.graphics.toColorInt
import androidx.lifecycle.lifecycleScope
import com.example.danmaku.AppLocationApplication
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepository
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.app.ui.danmaku.AiCloneChatActivity
import com.example.danmaku.app.ui.danmaku.AiCloneResultActivity
import com.example.danmaku.app.ui.danmaku.GiftBoxCloneActivity
import com.example.danmaku.app.ui.login.LoginActivity
import com.example.danmaku.app.utils.ClonePreferences
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.ImageLoader
import com.example.danmaku.app.utils.RolePromptManager
import com.example.danmaku.app.utils.WeChatLoginHelper
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream

/**
 * Keeps no state beyond the fields below; everything else is read from the views, the repository's
 * current user, or ClonePreferences each time it is needed.
 */
class PersonalCenterActivity : BaseActivity() {

    /**
     * Filled in onCreate; each method still falls back to the singleton and stores it here, so no
     * path depends on onCreate having run first.
     */
    private var userInfoRepository: UserInfoRepository? = null
    /**
     * Last known avatar URL: set by loadUserInfo and by a successful avatar upload, and read by
     * saveNickname and the clone row, so it is null until the profile has loaded.
     */
    private var currentIconUrl: String? = null
    /**
     * Introduction from the last profile load, passed back unchanged on nickname and avatar
     * updates.
     */
    private var currentIntroduce: String? = null
    /**
     * At most one WeChat auth receiver is registered at a time; releaseWechatBindReceiver
     * unregisters it and clears this field.
     */
    private var wechatBindReceiver: BroadcastReceiver? = null
    /**
     * Created on the first WeChat bind attempt and reused on later attempts.
     */
    private var wxApi: IWXAPI? = null
    /**
     * Holds the pending QQ auth listener so onActivityResult can forward the SDK result to it;
     * each callback sets it back to null.
     */
    private var qqBindListener: IUiListener? = null
    
    /**
     * Registered as a property initializer, so the launcher exists before the activity starts, as
     * the Activity Result API requires.
     */
    private val pickAvatarLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // A result without a data URI is dropped without a message; a cancelled picker never
            // reaches this point.
            val uri = result.data?.data ?: return@registerForActivityResult
            handleSelectedAvatar(uri)
        }
    }
    
    /**
     * The content view must be set before initViews, because every handler there looks views up
     * with findViewById.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupStatusBar()
        setContentView(R.layout.activity_personal_center)
        
        userInfoRepository = UserInfoRepositorySingleton.getInstance(applicationContext)
        
        initViews()
        loadUserInfo()
    }
    
    /**
     * Attaches a click handler to each row and button, and sets the first state of the AI clone
     * row.
     */
    private fun initViews() {
        //返回
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        
        //修改头像（系统选择器）
        findViewById<LinearLayout>(R.id.ll_avatar).setOnClickListener {
            pickAvatarImage()
        }
        
        //修改昵称
        findViewById<LinearLayout>(R.id.ll_nickname).setOnClickListener {
            showEditNicknameDialog()
        }
        
        //手机号码
        findViewById<LinearLayout>(R.id.ll_phone).setOnClickListener {
            // Bound state is read back from the label text that loadUserInfo writes, so before the
            // profile loads the row acts on whatever text the layout holds.
            val statusText = findViewById<TextView>(R.id.tv_phone_status).text
            if (statusText == "已绑定") {
                FixedToast.showShort(this, "已绑定手机号")
            } else {
                FixedToast.showShort(this, "该功能暂未开放")
            }
        }
        
        //QQ
        findViewById<LinearLayout>(R.id.ll_qq).setOnClickListener {
            // A row that does not read "已绑定" starts the QQ auth flow. A bind that succeeds reloads
            // the profile, which turns the label to "已绑定", so a second tap only shows a toast.
            val statusText = findViewById<TextView>(R.id.tv_qq_status).text
            if (statusText == "已绑定") {
                FixedToast.showShort(this, "已绑定 QQ")
            } else {
                requestBindQQ()
            }
        }
        
        //微信
        findViewById<LinearLayout>(R.id.ll_wechat).setOnClickListener {
            // Follows the same label check as the QQ row, but starts the WeChat auth flow instead.
            val statusText = findViewById<TextView>(R.id.tv_wechat_status).text
            if (statusText == "已绑定") {
                FixedToast.showShort(this, "已绑定微信")
            } else {
                requestBindWechat()
            }
        }
        
        //退出登录
        findViewById<TextView>(R.id.btn_logout).setOnClickListener {
            showLogoutConfirmDialog()
        }
        
        //注销账号
        findViewById<TextView>(R.id.btn_delete_account).setOnClickListener {
            showDeleteAccountConfirmDialog()
        }
        
        // Adds the underline flag while keeping the flags the layout already set.
        findViewById<TextView>(R.id.btn_delete_account).paintFlags = 
            findViewById<TextView>(R.id.btn_delete_account).paintFlags or Paint.UNDERLINE_TEXT_FLAG
            
        // Runs before the profile loads, so the clone check uses the repository's cached current
        // user; loadUserInfo calls it again once the clone data has been synced.
        updateAiCloneRow()
    }

    /**
     * Rebuilds the clone row each time the screen returns, for example after a clone is created in
     * AiCloneChatActivity.
     */
    override fun onResume() {
        super.onResume()
        updateAiCloneRow()
    }

    /**
     * Picks the clone row's label and click target from the user's clone saved in
     * ClonePreferences, which is keyed by user ID. It also wires the row for adding someone else's
     * clone.
     */
    private fun updateAiCloneRow() {
        val llAiClone = findViewById<LinearLayout>(R.id.ll_ai_clone)
        val tvAiCloneRow = findViewById<TextView>(R.id.tv_ai_clone_row)
        val llAddOtherClone = findViewById<LinearLayout>(R.id.ll_add_other_clone)

        val repo = userInfoRepository ?: UserInfoRepositorySingleton.getInstance(applicationContext).also { userInfoRepository = it }
        val currentUser = repo.currentUser.value
        // Null when nobody is signed in; it is passed on to ClonePreferences as is.
        val currentUserId = currentUser?.userId

        if (ClonePreferences.hasMyClone(this, currentUserId)) {
            // Called before the clone name is read for the label.
            ClonePreferences.applyCurrentUserCloneOnly(this, currentUserId)
            val cloneName = ClonePreferences.getMyCloneName(this, currentUserId)
            // A clone that exists but has no saved name shows "我的AI分身".
            tvAiCloneRow.text = cloneName ?: "我的AI分身"
            // The clone fields are read again from ClonePreferences at click time, not captured
            // now, so a later sync by loadUserInfo is picked up without rebuilding the listener.
            llAiClone.setOnClickListener {
                // Each missing field falls back to a fixed default; a missing intro becomes an
                // empty string.
                val name = ClonePreferences.getMyCloneName(this, currentUserId) ?: "星辰"
                val username = ClonePreferences.getMyCloneUsername(this, currentUserId) ?: "@xingchen"
                val intro = ClonePreferences.getMyCloneIntro(this, currentUserId).orEmpty()
                val shareCode = ClonePreferences.getMyCloneShareCode(this, currentUserId) ?: "STAR-2024-XK8P"
                val sex = ClonePreferences.getMyCloneSex(this, currentUserId)
                val intent = Intent(this, AiCloneResultActivity::class.java).apply {
                    putExtra("clone_name", name)
                    putExtra("clone_username", username)
                    putExtra("clone_intro", intro)
                    putExtra("share_code", shareCode)
                    putExtra("clone_sex", sex)
                    putExtra("clone_user_id", currentUserId)
                    // May be null if the profile has not finished loading.
                    putExtra("user_avatar_url", currentIconUrl)
                }
                startActivity(intent)
            }
        } else {
            // With no saved clone, the row offers creation through the welcome dialog.
            tvAiCloneRow.text = "去创建"
            llAiClone.setOnClickListener {
                showAiCloneWelcomeDialog()
            }
        }

        // Rewired on every refresh; setting a new listener replaces the old one.
        llAddOtherClone.setOnClickListener {
            showInputShareCodeDialog()
        }
    }
    
    /**
     * Runs in lifecycleScope, so the work is cancelled when the activity is destroyed. It stops
     * without any message if there is no current user, the token is blank, or the profile fetch
     * returns null. Otherwise it fills the labels, syncs the clone, and refreshes the clone row.
     * Bind success calls it again to refresh the status labels.
     */
    private fun loadUserInfo() {
        lifecycleScope.launch {
            val repo = userInfoRepository ?: UserInfoRepositorySingleton.getInstance(applicationContext).also {
                userInfoRepository = it
            }

            val currentUser = repo.currentUser.value ?: return@launch
            val token = currentUser.token
            if (token.isBlank()) return@launch

            // These two fields must be cached before any edit, because saveNickname and the avatar
            // flow send them back with each update.
            val userInfo = repo.fetchUserInfoApi(token) ?: return@launch

            currentIconUrl = userInfo.icon
            currentIntroduce = userInfo.introduce

            // A blank nickname is replaced by a fixed prefix plus the last 7 characters of the
            // user ID; for ID "1234567890" the suffix is "4567890", and an ID shorter than 7
            // characters is used whole.
            findViewById<TextView>(R.id.tv_nickname).text = userInfo.nickname.let { nickname ->
                if (nickname.isBlank()) "叠叠社" + currentUser.userId.takeLast(7) else nickname
            }
            
            val ivAvatar = findViewById<ImageView>(R.id.iv_avatar)
            val icon = userInfo.icon
            // A missing or blank icon shows the bundled default drawable; a present one loads with
            // that drawable as placeholder.
            if (!icon.isNullOrBlank()) {
                ImageLoader.loadImage(
                    this@PersonalCenterActivity,
                    icon,
                    ivAvatar,
                    placeholderResId = R.drawable.avater
                )
            } else {
                ivAvatar.setImageResource(R.drawable.avater)
            }
            
            // Dark text marks a bound account and grey an unbound one; all three rows use this
            // pair.
            val statusBound = "#2E2E2E".toColorInt()
            val statusNotBound = "#999999".toColorInt()
            
            // A "+86" prefix is stripped first, e.g. "+86123" becomes "123"; the result only
            // decides bound versus unbound and is never shown.
            val phone = userInfo.phoneNumber?.takeIf { it.isNotBlank() }?.removePrefix("+86")
            val tvPhoneStatus = findViewById<TextView>(R.id.tv_phone_status)
            if (!phone.isNullOrBlank()) {
                tvPhoneStatus.text = "已绑定"
                tvPhoneStatus.setTextColor(statusBound)
            } else {
                tvPhoneStatus.text = "未绑定"
                tvPhoneStatus.setTextColor(statusNotBound)
            }
            
            val tvQqStatus = findViewById<TextView>(R.id.tv_qq_status)
            // Only the exact value 1 counts as bound; 0 or any other value shows "未绑定".
            if (userInfo.isBindQq == 1) {
                tvQqStatus.text = "已绑定"
                tvQqStatus.setTextColor(statusBound)
            } else {
                tvQqStatus.text = "未绑定"
                tvQqStatus.setTextColor(statusNotBound)
            }
            
            // WeChat status follows the same rule: 1 means bound, anything else unbound.
            val tvWechatStatus = findViewById<TextView>(R.id.tv_wechat_status)
            if (userInfo.isBindWx == 1) {
                tvWechatStatus.text = "已绑定"
                tvWechatStatus.setTextColor(statusBound)
            } else {
                tvWechatStatus.text = "未绑定"
                tvWechatStatus.setTextColor(statusNotBound)
            }

            // A null response or a code other than 200 leaves the locally saved clone untouched. A
            // 200 with data overwrites it, and a 200 without data clears it for this user.
            repo.getUserAiClone(token)?.let { resp ->
                if (resp.code == 200) {
                    resp.data?.let { cloneData ->
                        val cloneName = cloneData.cloneName ?: ""
                        val username = cloneData.username ?: ""
                        val intro = cloneData.intro ?: ""
                        val shareCode = cloneData.shareCode ?: ""
                        ClonePreferences.saveMyClone(this@PersonalCenterActivity, cloneName, username, intro, shareCode, cloneData.sex, currentUser.userId)
                        // The role copy is refreshed only when a custom role with the same name
                        // already exists; no new role is created here.
                        if (cloneName.isNotBlank() && RolePromptManager.getCustomNames(this@PersonalCenterActivity).contains(cloneName)) {
                            ClonePreferences.syncMyCloneToRole(this@PersonalCenterActivity, cloneName, username, intro, shareCode, cloneData.cloneAvatar, cloneData.sex)
                        }
                    } ?: run {
                        ClonePreferences.clearMyClone(this@PersonalCenterActivity, currentUser.userId)
                    }
                }
            }
            // Runs after the clone sync, so the row shows the state the server just returned.
            updateAiCloneRow()
        }
    }

    /**
     * The receiver is released before super.onDestroy so it never outlives the activity.
     */
    override fun onDestroy() {
        releaseWechatBindReceiver()
        super.onDestroy()
    }

    /**
     * Exceptions from unregisterReceiver are swallowed, and the field is cleared afterwards, so
     * calling this twice or after the receiver is gone does nothing.
     */
    private fun releaseWechatBindReceiver() {
        wechatBindReceiver?.let { r ->
            try {
                unregisterReceiver(r)
            } catch (_: Exception) {
            }
            wechatBindReceiver = null
        }
    }

    /**
     * Checks for a token, a configured app ID, an initialized API and an installed WeChat app,
     * then registers a receiver for the auth broadcast and asks WeChat to authorize. Binding
     * happens later, in the receiver, once a code arrives.
     */
    private fun requestBindWechat() {
        val repo = userInfoRepository ?: UserInfoRepositorySingleton.getInstance(applicationContext).also {
            userInfoRepository = it
        }
        val token = repo.currentUser.value?.token
        if (token.isNullOrBlank()) {
            FixedToast.showShort(this, "请先登录")
            return
        }
        // The app ID is checked only when the API is first created; on later calls the cached API
        // is reused.
        if (wxApi == null) {
            val appId = WeChatLoginHelper.getWeChatAppId(this)
            if (appId.isNullOrEmpty()) {
                FixedToast.showShort(this, "微信未配置")
                return
            }
            wxApi = WeChatLoginHelper.initWeChat(this, appId)
        }
        // Covers the case where initWeChat returned null.
        val api = wxApi ?: run {
            FixedToast.showShort(this, "微信初始化失败")
            return
        }
        if (!api.isWXAppInstalled) {
            FixedToast.showShort(this, "请先安装微信")
            return
        }
        // Reacts to one auth broadcast: it checks the action, extracts the code, and starts
        // bindWechatAccount with the token captured when the request began.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action != "com.example.danmaku.wechat.login.success") return
                val code = intent.getStringExtra("wechat_code")
                // Unregistered at once, before the code is checked, so one auth result can start
                // at most one bind and a failed attempt needs a new tap.
                releaseWechatBindReceiver()
                if (code.isNullOrBlank()) {
                    runOnUiThread {
                        FixedToast.showShort(this@PersonalCenterActivity, "未获取到授权码，请重试")
                    }
                    return
                }
                // The app ID is read again because the one checked earlier is scoped to the outer
                // if block.
                val appId = WeChatLoginHelper.getWeChatAppId(this@PersonalCenterActivity)
                if (appId.isNullOrEmpty()) {
                    runOnUiThread { FixedToast.showShort(this@PersonalCenterActivity, "微信未配置") }
                    return
                }
                // onReceive cannot suspend, so the bind runs in a lifecycleScope coroutine.
                lifecycleScope.launch { bindWechatAccount(repo, token, appId, code) }
            }
        }
        // Drops any receiver left by an earlier, unfinished attempt before storing the new one.
        releaseWechatBindReceiver()
        wechatBindReceiver = receiver
        val filter = IntentFilter("com.example.danmaku.wechat.login.success")
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // If WeChat cannot be opened, the receiver is removed now, since no broadcast will arrive.
        if (!WeChatLoginHelper.requestWeChatLogin(wxApi)) {
            releaseWechatBindReceiver()
            FixedToast.showShort(this, "调起微信失败，请重试")
            return
        }
        FixedToast.showShort(this, "请在微信中完成授权")
    }

    /**
     * On success, reloads the profile so the WeChat label changes to "已绑定"; on error, shows the
     * exception message or a fallback text.
     */
    private suspend fun bindWechatAccount(repo: UserInfoRepository, token: String, appId: String, code: String) {
        when (val result = repo.bindWechat(token, appId, code)) {
            is Result.Success -> {
                FixedToast.showShort(this, "微信绑定成功")
                loadUserInfo()
            }
            is Result.Error -> FixedToast.showShort(this, result.exception.message ?: "微信绑定失败")
        }
    }

    /**
     * Checks for a token and an initialized Tencent instance, then creates a listener that
     * extracts access_token and openid and passes them to bindQqAccount. Finally it resets the
     * SDK's app info caches and starts the login.
     */
    private fun requestBindQQ() {
        val repo = userInfoRepository ?: UserInfoRepositorySingleton.getInstance(applicationContext).also {
            userInfoRepository = it
        }
        val token = repo.currentUser.value?.token
        if (token.isNullOrBlank()) {
            FixedToast.showShort(this, "请先登录")
            return
        }
        // Reading the application's Tencent instance is wrapped so that any exception thrown by
        // the read counts as uninitialized.
        val tencent = try {
            AppLocationApplication.mTencent
        } catch (_: Exception) {
            null
        }
        if (tencent == null) {
            FixedToast.showShort(this, "QQ 未初始化，请重试")
            return
        }
        qqBindListener = object : IUiListener {
            override fun onComplete(response: Any?) {
                qqBindListener = null
                // Anything other than a JSONObject is treated as bad data and shows a toast.
                if (response !is JSONObject) {
                    runOnUiThread { FixedToast.showShort(this@PersonalCenterActivity, "QQ 授权数据异常") }
                    return
                }
                // Missing keys read as empty strings, and either one being empty stops the bind.
                val accessToken = response.optString("access_token", "")
                val openId = response.optString("openid", "")
                if (accessToken.isEmpty() || openId.isEmpty()) {
                    runOnUiThread { FixedToast.showShort(this@PersonalCenterActivity, "未获取到 QQ 授权信息，请重试") }
                    return
                }
                // The bind is launched from the SDK callback into lifecycleScope with the token
                // captured at request time.
                lifecycleScope.launch { bindQqAccount(repo, token, openId, accessToken) }
            }

            override fun onError(error: UiError) {
                qqBindListener = null
                runOnUiThread {
                    FixedToast.showShort(this@PersonalCenterActivity, "QQ 授权失败: ${error.errorMessage}")
                }
            }

            override fun onCancel() {
                qqBindListener = null
                runOnUiThread { FixedToast.showShort(this@PersonalCenterActivity, "已取消 QQ 授权") }
            }

            // Warnings are ignored, and the listener stays pending.
            override fun onWarning(code: Int) {}
        }
        // All three SDK app info caches are reset before every login call.
        Tencent.resetTargetAppInfoCache()
        Tencent.resetQQAppInfoCache()
        Tencent.resetTimAppInfoCache()
        // The login return value decides the result: 0, 1 or 2 counts as launched and leaves the
        // listener pending, while any other value clears it and shows a failure toast.
        val ret = tencent.login(this, "all", qqBindListener)
        if (ret != 0 && ret != 1 && ret != 2) {
            qqBindListener = null
            FixedToast.showShort(this, "调起 QQ 失败，请重试")
        } else {
            FixedToast.showShort(this, "请在 QQ 中完成授权")
        }
    }

    /**
     * Mirrors bindWechatAccount: success reloads the profile so the QQ label updates; an error
     * shows its message.
     */
    private suspend fun bindQqAccount(repo: UserInfoRepository, token: String, openId: String, accessToken: String) {
        when (val result = repo.bindQQ(token, openId, accessToken)) {
            is Result.Success -> {
                FixedToast.showShort(this, "QQ 绑定成功")
                loadUserInfo()
            }
            is Result.Error -> FixedToast.showShort(this, result.exception.message ?: "QQ 绑定失败")
        }
    }

    /**
     * Forwards a result to the Tencent SDK only while a QQ auth is pending and the request code is
     * 10100 or 11101; exceptions from the SDK calls are swallowed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (qqBindListener != null && (requestCode in setOf(10100, 11101))) {
            try {
                Tencent.onActivityResultData(requestCode, resultCode, data, qqBindListener)
                if (resultCode == 11101) {
                    Tencent.handleResultData(data, qqBindListener)
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Opens a full-screen translucent dialog for the new nickname, using the watcher to cap its
     * length at 8 characters and validating it on confirm before saving.
     */
    private fun showEditNicknameDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_nickname, null)
        
        val etNickname = dialogView.findViewById<EditText>(R.id.et_nickname_input)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)
        val tvCharCount = dialogView.findViewById<TextView>(R.id.tv_char_count)
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        
        tvDialogTitle.text = "修改昵称"
        
        // The dialog starts with the shown nickname, which may be the generated fallback name.
        val oldNickname = findViewById<TextView>(R.id.tv_nickname).text?.toString().orEmpty()
        
        etNickname.setText(oldNickname)
        // Puts the cursor at the end of the prefilled text.
        etNickname.setSelection(oldNickname.length)
        // Sets the counter once by hand, because the watcher added next only reacts to later
        // edits.
        updateCount(tvCharCount, oldNickname)

        etNickname.addTextChangedListener(NicknameTextWatcher(etNickname, tvCharCount, ::updateCount))

        // MATCH_PARENT size with a transparent, undimmed window lets the layout draw its own
        // backdrop and card.
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar).apply {
            setContentView(dialogView)
            setCancelable(true)
            setCanceledOnTouchOutside(true)
        
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                setGravity(Gravity.CENTER)
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                // 取消变暗效果
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            
            (dialogView as? FrameLayout)?.getChildAt(0)?.setOnClickListener {
                // A tap on the root's first child closes the dialog, on top of the outside-touch
                // cancel.
                dismiss()
            }
            
            tvCancel.setOnClickListener { dismiss() }
            // Rules checked on the trimmed text: it must not be empty, must have at least 3
            // characters, and must not be all digits. "ab" and "12345" are rejected, "a12" is
            // accepted, and the upper limit of 8 comes from the watcher.
            tvConfirm.setOnClickListener {
                val newNickname = etNickname.text.toString().trim()
                if (newNickname.isEmpty()) {
                    FixedToast.showShort(this@PersonalCenterActivity, "昵称不能为空")
                } else if (newNickname.length < 3) {
                    FixedToast.showShort(this@PersonalCenterActivity, "昵称至少需要 3 个字符")
                } else if (newNickname.matches(Regex("^\\d+$"))) {
                    FixedToast.showShort(this@PersonalCenterActivity, "昵称不能全是数字")
                } else {
                    lifecycleScope.launch {
                        // this@apply is the dialog, which stays open until the save succeeds, so
                        // the user can retry after an error.
                        saveNickname(newNickname, this@apply)
                    }
                }
            }
        }
        
        dialog.show()
    }

    /**
     * Sends the cached icon URL and introduction along with the new nickname; before the profile
     * has loaded, both are null. On success it updates the label and then closes the dialog.
     */
    private suspend fun saveNickname(nickname: String, dialog: Dialog) {
        val repo = userInfoRepository ?: UserInfoRepositorySingleton.getInstance(applicationContext).also { userInfoRepository = it }
        when (val result = repo.updateUserInfo(nickname, currentIconUrl, currentIntroduce)) {
            is Result.Success -> {
                findViewById<TextView>(R.id.tv_nickname).text = nickname
                dialog.dismiss()
                FixedToast.showShort(this, "昵称已更新")
            }
            is Result.Error -> FixedToast.showShort(this, result.exception.message ?: "昵称更新失败")
        }
    }
    
    /**
     * Shared by the nickname dialog and NicknameTextWatcher.
     */
    private fun updateCount(textView: TextView, text: CharSequence) {
        val count = text.length
        // The shown count stops at 8 even for longer text, e.g. 11 characters shows "8/8";
        // NicknameTextWatcher trims the input itself.
        textView.text = "${count.coerceAtMost(8)}/8"
    }
    
    /**
     * Offers two ways forward: start a chat to create a clone, or switch to entering a share code.
     */
    private fun showAiCloneWelcomeDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_ai_clone_welcome, null)
        
        val ivClose = dialogView.findViewById<ImageView>(R.id.iv_close)
        val btnStartChat = dialogView.findViewById<LinearLayout>(R.id.btn_start_chat)
        val tvHasCode = dialogView.findViewById<TextView>(R.id.tv_has_code)
        
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar).apply {
            setContentView(dialogView)
            setCancelable(true)
            setCanceledOnTouchOutside(true)
            
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                setGravity(Gravity.CENTER)
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
        }
        
        ivClose.setOnClickListener { dialog.dismiss() }
        
        btnStartChat.setOnClickListener {
            val intent = Intent(this, AiCloneChatActivity::class.java)
            startActivity(intent)
            // Disables the transition animation for the chat screen.
            overridePendingTransition(0, 0)
            // 稍后再关闭弹窗
            dialog.window?.decorView?.postDelayed({
                // Closed 80 ms later, posted on the dialog's decor view, with isShowing checked in
                // case it was already dismissed.
                if (dialog.isShowing) dialog.dismiss()
            }, 80)
        }
        
        // Closes this dialog before the share code dialog opens, so the two never stack.
        tvHasCode.setOnClickListener {
            dialog.dismiss()
            showInputShareCodeDialog()
        }
        
        dialog.show()
    }
    
    /**
     * Reuses the nickname dialog layout and swaps in a title, a hint, a 20-character counter and
     * its own watcher.
     */
    private fun showInputShareCodeDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_edit_nickname, null)
        
        val etInput = dialogView.findViewById<EditText>(R.id.et_nickname_input)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val tvConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)
        val tvCharCount = dialogView.findViewById<TextView>(R.id.tv_char_count)
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        
        tvDialogTitle.text = "输入分享码"
        etInput.hint = "请输入好友的分享码，如 STAR-2024-XXXX"
        etInput.setText("")
        tvCharCount.text = "0/20"
        
        // Caps input at 20 characters and keeps the counter up to date.
        etInput.addTextChangedListener(ShareCodeTextWatcher(tvCharCount, etInput))
        
        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar).apply {
            setContentView(dialogView)
            setCancelable(true)
            setCanceledOnTouchOutside(true)
            
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                setGravity(Gravity.CENTER)
                setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            
            (dialogView as? FrameLayout)?.getChildAt(0)?.setOnClickListener {
                dismiss()
            }
            
            tvCancel.setOnClickListener { dismiss() }
            // The dialog closes before the lookup starts; the lookup's result or failure appears
            // only as a toast or a new screen.
            tvConfirm.setOnClickListener {
                val code = etInput.text.toString().trim()
                if (code.isEmpty()) {
                    FixedToast.showShort(this@PersonalCenterActivity, "请输入分享码")
                } else {
                    dismiss()
                    lifecycleScope.launch {
                        applyShareCode(code)
                    }
                }
            }
        }
        
        dialog.show()
    }

    /**
     * 分享码添加好友的AI分身：记为已加载、加入分享分身角色，再打开礼品盒界面
     */
    private suspend fun applyShareCode(code: String) {
        // Uses the same lazy repository lookup as the other methods.
        val repo = userInfoRepository ?: run {
            UserInfoRepositorySingleton.getInstance(applicationContext).also { userInfoRepository = it }
        }
        // A null response or null data counts as an invalid code.
        val resp = repo.getAiCloneByShareCode(code)
        val data = resp?.data
        if (data != null) {
            // A clone without a name gets a fixed display name.
            val cloneName = data.cloneName ?: "来自分享的分身"
            val intro = data.intro ?: ""
            val avatarPath = data.cloneAvatar

            // 若该分享码对应的角色名称已不在自定义角色中，清除其加载记录（按分享码粒度判断）
            val codeToUse = data.shareCode ?: code
            val previousName = com.example.danmaku.app.utils.ClonePreferences.getSharedCloneRoleName(this@PersonalCenterActivity, codeToUse)
            // A record whose role was removed from the custom list is cleared, so the code can be
            // added again.
            if (previousName != null) {
                val visible = com.example.danmaku.app.utils.RolePromptManager.getCustomNames(this@PersonalCenterActivity).contains(previousName)
                if (!visible) {
                    // 清除该分享码的已加载标记，视为可重新添加
                    com.example.danmaku.app.utils.ClonePreferences.clearSharedCloneByShareCode(this@PersonalCenterActivity, codeToUse)
                }
            }

            // 检查该分享码是否已经加载过（与旧名称无关）
            val alreadyLoadedByCode = com.example.danmaku.app.utils.ClonePreferences.getSharedCloneRoleName(this@PersonalCenterActivity, codeToUse) != null

            // 检查简介是否发生变化
            val oldIntro = com.example.danmaku.app.utils.ClonePreferences.getSharedCloneIntro(this@PersonalCenterActivity, codeToUse)?.trim().orEmpty()
            // Trimmed on both sides, so "hi " and "hi" count as equal and do not trigger an
            // update.
            val newIntro = intro.trim()

            // 如果已经加载过且简介没有变化，提示更新无变化
            if (alreadyLoadedByCode && oldIntro == newIntro) {
                FixedToast.showShort(this@PersonalCenterActivity, "您已添加过该分身，暂无更新")
                // A new intro for a loaded code falls through and saves and adds the clone again.
                return
            }

            // 记录为已加载
            com.example.danmaku.app.utils.ClonePreferences.saveLoadedByShareCode(this@PersonalCenterActivity, codeToUse, cloneName)
            // 将分身添加为分享分身角色，并绑定来源分享码
            com.example.danmaku.app.utils.ClonePreferences.addSharedCloneToRole(
                this@PersonalCenterActivity,
                cloneName,
                if (intro.isBlank()) "通过分享码添加的AI分身" else intro,
                avatarPath,
                data.sex,
                codeToUse
            )

            // The gift box screen gets the same intro fallback that was stored with the role.
            val intent = Intent(this@PersonalCenterActivity, GiftBoxCloneActivity::class.java).apply {
                putExtra("clone_name", cloneName)
                putExtra("clone_intro", if (intro.isBlank()) "通过分享码添加的AI分身" else intro)
                putExtra("clone_avatar_url", avatarPath)
                putExtra("share_code", codeToUse)
            }
            // Opened only after the load record and the role have both been saved.
            startActivity(intent)
        } else {
            FixedToast.showShort(this@PersonalCenterActivity, "分享码无效")
        }
    }

    /**
     * Looks up a clone by share code and opens AiCloneResultActivity with its fields; unlike
     * applyShareCode, it stores nothing and has no intro fallback.
     */
    private suspend fun submitShareCode(shareCode: String) {
        val repo = userInfoRepository ?: UserInfoRepositorySingleton.getInstance(applicationContext).also { userInfoRepository = it }
        val cloneData = repo.getAiCloneByShareCode(shareCode)?.data
        if (cloneData == null) {
            FixedToast.showShort(this, "分享码无效")
            return
        }
        val intent = Intent(this, AiCloneResultActivity::class.java).apply {
            putExtra("clone_name", cloneData.cloneName)
            putExtra("clone_username", cloneData.username)
            putExtra("clone_intro", cloneData.intro)
            putExtra("share_code", shareCode)
            putExtra("clone_sex", cloneData.sex)
        }
        startActivity(intent)
    }

    /**
     * Confirms before logging out; only the confirm button goes on to doLogout.
     */
    private fun showLogoutConfirmDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_personal_center_confirm, null)
        
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvDialogMessage = dialogView.findViewById<TextView>(R.id.tv_dialog_message)
        val btnCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val btnConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)

        tvDialogTitle.text = "你确定要退出登陆吗？"
        // Logout has no extra message, so the message text is cleared.
        tvDialogMessage.text = ""
        btnCancel.text = "取消"
        btnConfirm.text = "退出"

        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar).apply {
            setContentView(dialogView)
            setCancelable(true)
            setCanceledOnTouchOutside(true)
            
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                setGravity(Gravity.CENTER)
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            
            (dialogView as? FrameLayout)?.getChildAt(0)?.setOnClickListener {
                dismiss()
            }
        }

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        // The dialog closes before the logout coroutine starts.
        btnConfirm.setOnClickListener {
            dialog.dismiss()
            doLogout()
        }

        dialog.show()
    }

    /**
     * Confirming only opens DeleteAccountActivity; no account data is removed from this screen.
     */
    private fun showDeleteAccountConfirmDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_personal_center_confirm, null)
        
        val tvDialogTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvDialogMessage = dialogView.findViewById<TextView>(R.id.tv_dialog_message)
        val btnCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val btnConfirm = dialogView.findViewById<TextView>(R.id.tv_confirm)

        tvDialogTitle.text = "你确定要注销账号吗？"
        tvDialogMessage.text = "账号一旦注销将无法恢复，请谨慎操作～"
        btnCancel.text = "取消"
        btnConfirm.text = "确认"

        val dialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar).apply {
            setContentView(dialogView)
            setCancelable(true)
            setCanceledOnTouchOutside(true)
            
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                setGravity(Gravity.CENTER)
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            
            (dialogView as? FrameLayout)?.getChildAt(0)?.setOnClickListener {
                dismiss()
            }
        }

        btnCancel.setOnClickListener {
            dialog.dismiss()
        }

        btnConfirm.setOnClickListener {
            dialog.dismiss()
            val intent = Intent(this, DeleteAccountActivity::class.java)
            startActivity(intent)
        }

        dialog.show()
    }

    /**
     * On success, starts LoginActivity in a new cleared task and finishes every activity in this
     * task's affinity, so Back cannot return to a signed-in screen. On failure, the user stays
     * here and sees a toast.
     */
    private fun doLogout() {
        lifecycleScope.launch {
            val repo = UserInfoRepositorySingleton.getInstance(applicationContext)
            when (val result = repo.logout()) {
                is Result.Success -> {
                    val intent = Intent(this@PersonalCenterActivity, LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    finishAffinity()
                }
                is Result.Error -> {
                    FixedToast.showShort(this@PersonalCenterActivity, result.exception.message ?: "退出失败")
                }
            }
        }
    }

    /**
     * Any exception while launching, for example no gallery app to handle the pick intent, is
     * caught and shown as a toast.
     */
    private fun pickAvatarImage() {
        try {
            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            pickAvatarLauncher.launch(intent)
        } catch (e: Exception) {
            FixedToast.showShort(this, "无法打开相册")
        }
    }

    /**
     * Copies the picked image into app-private storage, uploads it, and then saves the returned
     * URL to the profile together with the shown nickname and cached introduction. The avatar is
     * redrawn only after both steps succeed.
     */
    private fun handleSelectedAvatar(uri: Uri) {
        try {
            val input = contentResolver.openInputStream(uri) ?: run {
                FixedToast.showShort(this, "读取图片失败")
                return
            }

            val dir = File(filesDir, "user_avatar")
            if (!dir.exists()) dir.mkdirs()
            // Each pick writes a new file named with a millisecond timestamp; earlier files are
            // not removed here.
            val file = File(dir, "avatar_${System.currentTimeMillis()}.jpg")

            // Both streams are closed by use, even when the copy throws.
            input.use {
                FileOutputStream(file).use { out ->
                    input.copyTo(out)
                }
            }

            // The copy above runs synchronously on the calling thread; only the upload and profile
            // update run in the coroutine.
            lifecycleScope.launch {
                val repo = userInfoRepository ?: UserInfoRepositorySingleton.getInstance(applicationContext).also { userInfoRepository = it }
                val uploadResult = repo.uploadAvatar(file.absolutePath)
                if (uploadResult is Result.Error) {
                    FixedToast.showShort(this@PersonalCenterActivity, uploadResult.exception.message ?: "头像上传失败")
                    return@launch
                }
                // The when blocks elsewhere handle only Success and Error, so after the Error
                // return this is a Success.
                val iconUrl = (uploadResult as Result.Success).data
                // 更新当前缓存并持久化到后端
                currentIconUrl = iconUrl
                // The nickname comes from the label and may be the generated fallback name, which
                // is then saved as the real nickname.
                val nickname = findViewById<TextView>(R.id.tv_nickname).text?.toString().orEmpty()
                val introduce = currentIntroduce

                val updateResult = repo.updateUserInfo(nickname, iconUrl, introduce)
                if (updateResult is Result.Success) {
                    // 刷新界面头像显示
                    val ivAvatar = findViewById<ImageView>(R.id.iv_avatar)
                    // No placeholder here, so the old image stays visible until the new one loads.
                    ImageLoader.loadImage(this@PersonalCenterActivity, iconUrl, ivAvatar, placeholderResId = null)
                    FixedToast.showShort(this@PersonalCenterActivity, "头像已更新")
                } else if (updateResult is Result.Error) {
                    FixedToast.showShort(this@PersonalCenterActivity, updateResult.exception.message ?: "头像更新失败")
                }
            }
        } catch (e: Exception) {
            // This catch covers only the synchronous read and copy; failures inside the coroutine
            // are reported by its own branches.
            FixedToast.showShort(this, "处理头像失败")
        }
    }

    /**
     * Caps the nickname at 8 characters by truncating the text and moving the cursor to the end,
     * then refreshes the counter.
     */
    private class NicknameTextWatcher(
        private val etInput: EditText,
        private val tvCount: TextView,
        // Refreshes the character counter of the nickname dialog
        private val updateCount: (TextView, CharSequence) -> Unit
    ) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            s ?: return
            // Pasting "abcdefghij" leaves "abcdefgh". The setText call fires this method again
            // with 8 characters, which takes the else branch, so it does not loop.
            if (s.length > 8) {
                val trimmed = s.subSequence(0, 8).toString()
                etInput.setText(trimmed)
                etInput.setSelection(trimmed.length)
                updateCount(tvCount, trimmed)
            } else {
                updateCount(tvCount, s)
            }
        }
    }

    /**
     * Caps the share code at 20 characters in the same way, updating the counter before any
     * truncation.
     */
    private class ShareCodeTextWatcher(
        private val tvCount: TextView,
        private val etInput: EditText
    ) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            // The counter is capped at 20, so a 25-character paste shows "20/20" before the text
            // is cut.
            tvCount.text = "${(s?.length ?: 0).coerceAtMost(20)}/20"
            if (s != null && s.isNotEmpty() && s.length > 20) {
                // setText re-enters this method with exactly 20 characters, which only refreshes
                // the counter.
                etInput.setText(s.subSequence(0, 20).toString())
                etInput.setSelection(20)
            }
        }
    }
}
