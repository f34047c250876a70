/*
 * Offers three recharge packages and lets the user pick one and a payment method. It then creates
 * an order on the server and hands the returned order string to the Alipay SDK, shows the outcome
 * and refreshes the point balance. selectedPackageIndex indexes the parallel arrays packagePrices,
 * packageIds and packageNames, so they must keep the same length and order. Tapping pay opens the
 * mask overlay, and a method row sets selectedPaymentMethod and calls confirmPayment. On success,
 * handleAlipayPayment runs payV2 off the main thread and posts the result map to
 * handleAlipayPayResult. Results arriving through an alipays-scheme Intent in onResume or
 * onNewIntent are parsed into the same map shape.
 */
package com.example.danmaku.app.ui.main

import android.app.Dialog
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.alipay.sdk.app.PayTask
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.api.PaymentApiImpl
import com.example.danmaku.app.data.model.PaymentRequest
import com.example.danmaku.app.ui.BaseActivity
import com.example.danmaku.network.OkHttpClientProvider
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RechargeActivity : BaseActivity() {

    /**
     * Assigned in onCreate before any listener is attached, so confirmPayment can always use it.
     */
    private lateinit var paymentApi: PaymentApiImpl

    // 视图引用
    private lateinit var cardPackage1: CardView
    private lateinit var cardPackage2: CardView
    private lateinit var cardPackage3: CardView
    private lateinit var btnPay: CardView
    private lateinit var tvPayButton: TextView
    private lateinit var tvServiceAgreement: TextView
    private lateinit var tvTermsOfUse: TextView
    private lateinit var tvPoints: TextView
    private lateinit var tvOriginalPrice1: TextView
    private lateinit var tvOriginalPrice2: TextView
    private lateinit var tvOriginalPrice3: TextView
    private lateinit var tvCoinDescription: TextView
    /**
     * Both showPaymentDialog and hidePaymentDialog change only this view's visibility, so its
     * state stands for whether the payment chooser is open.
     */
    private lateinit var llPaymentMask: FrameLayout
    private lateinit var cardPaymentDialog: LinearLayout
    private lateinit var llPaymentAlipay: LinearLayout
    private lateinit var llPaymentWechat: LinearLayout

    // 选中的套餐索引
    private var selectedPackageIndex = 0

    // 套餐价格配置（单位：元）
    private val packagePrices = arrayOf(68, 30, 128)

    // 套餐ID配置
    private val packageIds = arrayOf(2, 3, 4)
    /**
     * Read together by one index. Index 0 gives price 68, id 2 and 月卡; index 1 gives 30, 3 and
     * 季度卡; index 2 gives 128, 4 and 年卡.
     */
    private val packageNames = arrayOf("月卡", "季度卡", "年卡") // 月卡, 季度卡, 年卡

    // 选中的支付方式 (0未选中，1支付宝，2微信)
    private var selectedPaymentMethod = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setupStatusBar comes from BaseActivity and is called before the layout is inflated.
        setupStatusBar()
        setContentView(R.layout.activity_recharge)

        // 初始化API实例
        paymentApi = PaymentApiImpl(OkHttpClientProvider.client)

        // Must run before setupClickListeners and updateSelectedPackage, because both touch
        // lateinit views that would otherwise throw UninitializedPropertyAccessException.
        initViews()
        setupClickListeners()
        // Renders the default index 0: the first card is highlighted and the button reads "确认协议并支付
        // ¥68".
        updateSelectedPackage(selectedPackageIndex)
        // onResume calls loadUserPoints again right after onCreate, so on first start the balance
        // is loaded twice.
        loadUserPoints()
    }

    // 处理从支付宝返回的intent
    override fun onResume() {
        // Runs on every resume. handleAlipayResult clears the Intent's data after reading it, so a
        // given alipays result is reported only once even though the same Intent is seen again
        // here.
        super.onResume()

        // 每次页面显示时都刷新积分数据
        loadUserPoints()

        // 处理支付宝支付结果返回
        handleAlipayResult(intent)
    }

    /**
     * setIntent lets later onResume calls see this Intent. Because handleAlipayResult clears its
     * data here, the onResume that follows finds nothing to report again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleAlipayResult(intent)
    }

    private fun initViews() {
        // 返回按钮
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }

        // 套餐选择卡片
        cardPackage1 = findViewById(R.id.card_package_1)
        cardPackage2 = findViewById(R.id.card_package_2)
        cardPackage3 = findViewById(R.id.card_package_3)

        // 支付按钮
        btnPay = findViewById(R.id.btn_pay)
        tvPayButton = findViewById(R.id.tv_pay_button)

        // 底部链接
        tvServiceAgreement = findViewById(R.id.tv_service_agreement)
        tvTermsOfUse = findViewById(R.id.tv_terms_of_use)

        // 账户信息
        tvPoints = findViewById(R.id.tv_points)

        // 原价TextView
        tvOriginalPrice1 = findViewById(R.id.tv_original_price_1)
        tvOriginalPrice2 = findViewById(R.id.tv_original_price_2)
        tvOriginalPrice3 = findViewById(R.id.tv_original_price_3)

        // 原价添加划线样式
        tvOriginalPrice1.paintFlags = tvOriginalPrice1.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        // OR-ing the flag keeps whatever paint flags the TextView already had and only adds the
        // strike-through.
        tvOriginalPrice2.paintFlags = tvOriginalPrice2.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        tvOriginalPrice3.paintFlags = tvOriginalPrice3.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

        // 说明文字（设置颜色）
        tvCoinDescription = findViewById(R.id.tv_coin_description)
        // The span bounds are character offsets. 0..3 colours the first three characters "叠叠币"
        // pink and 3..length colours the rest grey, so changing this text requires changing the
        // offsets.
        val desc = SpannableString("叠叠币 角色生成与互动使用")
        desc.setSpan(ForegroundColorSpan(android.graphics.Color.parseColor("#FA8CBD")), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        desc.setSpan(ForegroundColorSpan(android.graphics.Color.parseColor("#999999")), 3, desc.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvCoinDescription.text = desc

        // 支付弹窗
        llPaymentMask = findViewById(R.id.ll_payment_mask)
        cardPaymentDialog = findViewById(R.id.card_payment_dialog)
        llPaymentAlipay = findViewById(R.id.ll_payment_alipay)
        llPaymentWechat = findViewById(R.id.ll_payment_wechat)
    }

    /**
     * 加载用户积分信息
     */
    private fun loadUserPoints() {
        // lifecycleScope runs on the main thread, so tvPoints is updated directly, and the
        // coroutine is cancelled when the activity is destroyed. The user comes from a snapshot of
        // currentUser.value, not an observation.
        lifecycleScope.launch {
            try {
                // 从用户仓库获取当前用户信息
                val userInfoRepository = UserInfoRepositorySingleton.getInstance(this@RechargeActivity)
                val currentUser = userInfoRepository.currentUser.value

                // isNullOrBlank on the safe-call chain covers both "no user" and "empty userId",
                // which is what makes the !! on the next call non-null.
                if (currentUser?.userId.isNullOrBlank()) {
                    // 用户未登录，显示0积分
                    tvPoints.text = "0"
                    return@launch
                }

                // 从数据库获取完整的用户信息
                val userInfo = userInfoRepository.getUserInfoSync(currentUser!!.userId)

                // cota is shown as-is through toString. A missing record shows "0", the same as a
                // logged-out user.
                if (userInfo != null) {
                    // 显示用户积分
                    tvPoints.text = userInfo.cota.toString()
                } else {
                    // 没有找到用户信息，显示0
                    tvPoints.text = "0"
                }

            } catch (e: Exception) {
                // Any failure overwrites the previous value with "0" rather than leaving the old
                // balance on screen.
                Log.e("RechargeActivity", "加载用户积分失败", e)
                // 发生错误时显示0
                tvPoints.text = "0"
            }
        }
    }

    /**
     * 从服务器刷新用户信息
     */
    private fun refreshUserInfoFromServer() {
        // Unlike loadUserPoints, this checks the token rather than userId, because the server call
        // needs the token.
        lifecycleScope.launch {
            try {
                val userInfoRepository = UserInfoRepositorySingleton.getInstance(this@RechargeActivity)
                val currentUser = userInfoRepository.currentUser.value

                if (currentUser == null || currentUser.token.isBlank()) {
                    Log.w("RechargeActivity", "用户未登录，无法刷新用户信息")
                    tvPoints.text = "0"
                    return@launch
                }

                Log.d("RechargeActivity", "开始从服务器刷新用户信息")

                // 调用API获取最新用户信息
                val refreshedUserInfo = userInfoRepository.getUserInfoFromApi(currentUser.token)

                if (refreshedUserInfo != null) {
                    // 更新UI显示刷新后的积分
                    tvPoints.text = refreshedUserInfo.cota.toString()
                    Log.d("RechargeActivity", "用户信息刷新成功，新积分: ${refreshedUserInfo.cota}")
                } else {
                    // The fallback launches a separate coroutine through loadUserPoints, which
                    // reads the locally stored record instead.
                    Log.w("RechargeActivity", "从服务器获取用户信息失败，使用本地缓存")
                    // 失败时使用本地缓存
                    loadUserPoints()
                }

            } catch (e: Exception) {
                Log.e("RechargeActivity", "刷新用户信息失败", e)
                // 发生错误时使用本地缓存
                loadUserPoints()
            }
        }
    }


    private fun setupClickListeners() {
        // 套餐卡片点击事件
        cardPackage1.setOnClickListener {
            // Only the index changes here. confirmPayment reads it later to pick price, id and
            // name.
            selectedPackageIndex = 0
            updateSelectedPackage(selectedPackageIndex)
        }
        cardPackage2.setOnClickListener {
            selectedPackageIndex = 1
            updateSelectedPackage(selectedPackageIndex)
        }
        cardPackage3.setOnClickListener {
            selectedPackageIndex = 2
            updateSelectedPackage(selectedPackageIndex)
        }

        // 支付按钮点击事件
        btnPay.setOnClickListener {
            // showPaymentDialog also resets selectedPaymentMethod to 0 before showing the mask.
            showPaymentDialog()
        }

        // 支付弹窗遮罩点击事件
        llPaymentMask.setOnClickListener {
            hidePaymentDialog()
        }

        // 支付弹窗卡片点击事件（阻止事件传播）
        cardPaymentDialog.setOnClickListener {
            // 不做任何操作，阻止事件传播
        }

        // 支付方式选择事件
        llPaymentAlipay.setOnClickListener {
            // 直接选择支付宝并发起支付
            selectedPaymentMethod = 1
            // Because the method is set just before the call, the "请选择支付方式" check in
            // confirmPayment does not trigger from this path.
            confirmPayment()
        }

        llPaymentWechat.setOnClickListener {
            // 直接选择微信并发起支付
            selectedPaymentMethod = 2
            confirmPayment()
        }

        // 服务协议点击事件
        tvServiceAgreement.setOnClickListener {
            // The content string is treated as HTML by showAgreementDialog and rendered with
            // Html.fromHtml.
            val title = getString(R.string.pay_agreement_title)
            val content = getString(R.string.pay_agreement_content)
            showAgreementDialog(title, content)
        }

        // 使用条款点击事件
        tvTermsOfUse.setOnClickListener {
            val title = getString(R.string.terms_of_use_title)
            val content = getString(R.string.terms_of_use_content)
            showAgreementDialog(title, content)
        }
    }

    /**
     * Resets all three cards and then highlights one. An index outside 0..2 highlights nothing,
     * but packagePrices[index] below then throws ArrayIndexOutOfBoundsException.
     */
    private fun updateSelectedPackage(index: Int) {
        // 重置所有卡片背景
        val selectedBg = ContextCompat.getDrawable(this, R.drawable.recharge_card_selected)
        val unselectedBg = ContextCompat.getDrawable(this, R.drawable.recharge_card_unselected)

        cardPackage1.background = unselectedBg
        cardPackage2.background = unselectedBg
        cardPackage3.background = unselectedBg

        // 设置选中的卡片背景
        when (index) {
            0 -> cardPackage1.background = selectedBg
            1 -> cardPackage2.background = selectedBg
            2 -> cardPackage3.background = selectedBg
        }

        // 更新支付按钮文本
        val price = packagePrices[index]
        // Shows the whole-yuan price, e.g. index 2 gives "确认协议并支付 ¥128".
        tvPayButton.text = "确认协议并支付 ¥$price"
    }

    private fun showPaymentDialog() {
        // 重置支付方式选择
        selectedPaymentMethod = 0

        // 显示支付弹窗
        llPaymentMask.visibility = View.VISIBLE
    }

    private fun hidePaymentDialog() {
        // The selected package and method are left unchanged, and showPaymentDialog resets the
        // method on the next opening.
        llPaymentMask.visibility = View.GONE
    }

    private fun showAgreementDialog(title: String, contentHtml: String) {
        // Builds a fresh Dialog on each tap, so opening the agreement twice creates two
        // independent dialogs.
        val dialog = Dialog(this, android.R.style.Theme_Dialog)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_agreement)

        // A transparent window background lets the layout's own shape show. The width is 92% of
        // the screen, e.g. 1080 px gives (1080 × 0.92).toInt() = 993 px.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.92).toInt(),
            android.view.WindowManager.LayoutParams.WRAP_CONTENT
        )

        val tvTitle = dialog.findViewById<TextView>(R.id.tv_agreement_title)
        val tvContent = dialog.findViewById<TextView>(R.id.tv_agreement_content)
        val ivClose = dialog.findViewById<ImageView>(R.id.iv_agreement_close)
        // Both the close icon and this mask view inside the layout dismiss the dialog.
        val dialogMask = dialog.findViewById<View>(R.id.agreement_dialog_mask)

        tvTitle.text = title
        tvContent.text = Html.fromHtml(contentHtml, Html.FROM_HTML_MODE_COMPACT)

        ivClose.setOnClickListener {
            dialog.dismiss()
        }

        // 点击遮罩关闭弹窗
        dialogMask.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }

    /**
     * Requires a non-zero selectedPaymentMethod and a logged-in user with a non-blank token. Every
     * failure ends in a Toast, and the mask stays open so the user can retry.
     */
    private fun confirmPayment() {
        // 检查支付方式是否已选择
        if (selectedPaymentMethod == 0) {
            Toast.makeText(this, "请选择支付方式", Toast.LENGTH_SHORT).show()
            return
        }

        // 获取选中的套餐金额
        val amount = packagePrices[selectedPackageIndex]

        // 调用支付API
        lifecycleScope.launch {
            try {
                // 从用户仓库获取当前用户信息
                val userInfoRepository = UserInfoRepositorySingleton.getInstance(this@RechargeActivity)
                val currentUser = userInfoRepository.currentUser.value

                if (currentUser == null || currentUser.token.isBlank()) {
                    Toast.makeText(this@RechargeActivity, "请先登录", Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // 获取选中的套餐ID和名称
                val packId = packageIds[selectedPackageIndex]
                // postscript joins name and price, e.g. index 1 gives packId 3 and postscript "季度卡
                // 30".
                val packageName = packageNames[selectedPackageIndex]

                // 构建套餐名称，包含金额信息
                val postscript = "$packageName $amount"

                // 使用获取到的用户token调用API
                val paymentRequest = PaymentRequest(postscript, packId)

                Log.d("RechargeActivity", "开始创建支付订单: pack_id=$packId, postscript=$postscript")
                // Exceptions thrown by the request land in the catch below and appear as "支付失败: "
                // plus the exception message.
                val response = paymentApi.createPayment(currentUser.token, paymentRequest)

                // Success needs both code 200 and non-null data. The same data string is passed to
                // either method handler, and the mask is hidden only on this branch.
                if (response.code == 200 && response.data != null) {
                    Log.d("RechargeActivity", "支付订单创建成功，支付宝参数: ${response.data}")

                    // 根据支付方式处理不同的支付流程
                    if (selectedPaymentMethod == 1) {
                        // 支付宝
                        handleAlipayPayment(response.data)
                    } else {
                        // 微信
                        handleWechatPayment(response.data)
                    }

                    // 关闭支付弹窗
                    hidePaymentDialog()
                } else {
                    Log.e("RechargeActivity", "支付订单创建失败: code=${response.code}, message=${response.message}")
                    Toast.makeText(this@RechargeActivity, "支付订单创建失败: ${response.message}", Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.e("RechargeActivity", "支付失败", e)
                Toast.makeText(this@RechargeActivity, "支付失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Validates on the main thread, then launches a coroutine for the SDK call. The outer try
     * covers only the synchronous checks and the launch, not failures inside the coroutine.
     */
    private fun handleAlipayPayment(alipayParams: String) {
        try {
            // 处理支付宝支付参数
            Log.d("RechargeActivity", "处理支付宝支付，参数: $alipayParams")

            // A blank order string stops here before the installed-client check or any SDK call.
            if (alipayParams.isBlank()) {
                Log.e("RechargeActivity", "支付宝参数为空")
                Toast.makeText(this, "支付参数错误，请重试", Toast.LENGTH_SHORT).show()
                return
            }

            // 检测支付宝客户端
            if (!isAlipayInstalled()) {
                // Without the client installed, payment stops here with a Toast and the SDK is
                // never invoked.
                Log.e("RechargeActivity", "未安装支付宝客户端")
                Toast.makeText(this, "未安装支付宝客户端，请先安装", Toast.LENGTH_SHORT).show()
                return
            }

            // 在IO线程中调用支付宝SDK，避免阻塞UI线程
            lifecycleScope.launch {
                try {
                    // payV2 blocks until the Alipay payment UI returns, so it runs on the IO
                    // dispatcher. Results and Toasts are sent back to the main looper with
                    // Handler.post.
                    withContext(Dispatchers.IO) {
                        // Passes the string through unchanged if isCompleteOrderString says so.
                        // Otherwise it rebuilds the string: "&a=1&b=x%20y" is parsed to {a=1, b=x
                        // y} and joined back as "a=1&b=x y".
                        val finalSignedOrderInfo = if (isCompleteOrderString(alipayParams)) {
                            // 如果传入的已经是完整的订单字符串，直接使用
                            Log.d("RechargeActivity", "使用完整订单字符串，长度: ${alipayParams.length}")
                            alipayParams
                        } else {
                            // 如果传入的是参数键值对，需要解析并构建订单字符串
                            Log.d("RechargeActivity", "解析参数键值对并构建订单字符串")
                            val alipayParamsMap = parseAlipayParams(alipayParams)
                            Log.d("RechargeActivity", "解析后的支付宝参数: $alipayParamsMap")
                            val builtOrderInfo = buildAlipayOrderInfo(alipayParamsMap)
                            Log.d("RechargeActivity", "构建后的订单信息长度: ${builtOrderInfo.length}")
                            builtOrderInfo
                        }

                        Log.d("RechargeActivity", "最终支付宝订单信息长度: ${finalSignedOrderInfo.length}")
                        Log.d("RechargeActivity", "最终支付宝订单信息前100字符: ${finalSignedOrderInfo.take(100)}")

                        // Still on the IO thread here, so the Toast is posted to the main looper.
                        // return@withContext leaves only the IO block, not the coroutine's catch.
                        if (finalSignedOrderInfo.isBlank()) {
                            Log.e("RechargeActivity", "订单信息为空")
                            Handler(Looper.getMainLooper()).post {
                                Toast.makeText(this@RechargeActivity, "订单信息错误，请重试", Toast.LENGTH_SHORT).show()
                            }
                            return@withContext
                        }

                        // 使用IO线程调用支付宝SDK
                        Log.d("RechargeActivity", "开始调用支付宝SDK payV2方法")
                        val alipay = PayTask(this@RechargeActivity)
                        val result = alipay.payV2(finalSignedOrderInfo, true)

                        Log.d("RechargeActivity", "支付宝SDK调用完成，返回结果: $result")

                        // 在主线程中处理支付结果
                        Handler(Looper.getMainLooper()).post {
                            // handleAlipayPayResult shows Toasts and may launch a refresh, so it
                            // is delivered on the main looper.
                            handleAlipayPayResult(result)
                        }
                    }
                } catch (e: Exception) {
                    // Catches exceptions from the IO block and switches to Main for the Toast,
                    // substituting "未知错误" when the exception has no message.
                    Log.e("RechargeActivity", "调用支付宝SDK失败", e)
                    e.printStackTrace()
                    withContext(Dispatchers.Main) {
                        val errorMsg = e.message ?: "未知错误"
                        Log.e("RechargeActivity", "支付宝SDK调用异常: $errorMsg")
                        Toast.makeText(this@RechargeActivity, "调用支付宝失败: $errorMsg", Toast.LENGTH_SHORT).show()
                    }
                }
            }

        } catch (e: Exception) {
            Log.e("RechargeActivity", "处理支付宝支付失败", e)
            e.printStackTrace()
            Toast.makeText(this, "处理支付宝支付失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 检查是否是完整的订单字符串（包含sign签名）
     */
    fun isCompleteOrderString(params: String): Boolean {
        // Any one condition is enough. "app_id=1&sign=abc" is true because it contains "sign=",
        // and a 600-character string without any sign field is also true.
        return params.contains("sign=") || params.contains("sign_type=") || params.length > 500
    }

    /**
     * 解析支付宝返回的参数字符串
     */
    fun parseAlipayParams(params: String): Map<String, String> {
        // Trims, drops one leading '&' and splits on '&'. limit = 2 keeps '=' inside values,
        // pieces without '=' are skipped, and a repeated key keeps the last value. For example,
        // "a=1&b=c=d&e" becomes {a=1, b=c=d}.
        val result = mutableMapOf<String, String>()
        try {
            val cleanParams = params.trim().removePrefix("&")
            val pairs = cleanParams.split("&")
            for (pair in pairs) {
                val keyValue = pair.split("=", limit = 2)
                if (keyValue.size == 2) {
                    val key = URLDecoder.decode(keyValue[0], "UTF-8")
                    // URLDecoder turns '+' into a space. A malformed '%' escape throws, and the
                    // catch then returns only the pairs parsed before it.
                    val value = URLDecoder.decode(keyValue[1], "UTF-8")
                    result[key] = value
                }
            }
        } catch (e: Exception) {
            Log.e("RechargeActivity", "解析支付宝参数失败", e)
        }
        return result
    }

    /**
     * 检查是否安装了支付宝客户端
     */
    private fun isAlipayInstalled(): Boolean {
        // getPackageInfo throws NameNotFoundException when the package is absent. Any exception is
        // treated as "not installed".
        return try {
            packageManager.getPackageInfo("com.eg.android.AlipayGphone", 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 构建支付宝订单信息
     */
    fun buildAlipayOrderInfo(params: Map<String, String>): String {
        // mutableMapOf keeps insertion order, so pairs come out in the order parseAlipayParams
        // read them. Values are appended without re-encoding, and an empty map yields "", which
        // handleAlipayPayment rejects as blank.
        val sb = StringBuilder()
        var first = true

        for ((key, value) in params) {
            if (!first) {
                sb.append("&")
            }
            first = false
            sb.append("$key=$value")
        }

        return sb.toString()
    }

    /**
     * 处理支付宝支付结果
     */
    fun handleAlipayPayResult(result: Map<String, String>) {
        try {
            Log.d("RechargeActivity", "支付宝支付结果: $result")
            
            // 根据支付宝返回的状态码判断支付结果
            val resultStatus = result["resultStatus"]
            // A missing result or memo becomes "". A missing resultStatus stays null and falls to
            // the else branch, which shows "错误码: null".
            val resultInfo = result["result"] ?: ""
            val memo = result["memo"] ?: ""
            
            when (resultStatus) {
                "9000" -> {
                    // 支付成功
                    Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show()
                    // Only status 9000 triggers a server refresh of the balance. Every other
                    // status only shows a Toast and logs.
                    Log.d("RechargeActivity", "支付成功，订单信息: $resultInfo")
                    // 支付成功后从服务器刷新用户信息
                    refreshUserInfoFromServer()
                }
                "8000" -> {
                    // 正在处理中
                    Toast.makeText(this, "支付处理中，请稍后查询结果", Toast.LENGTH_SHORT).show()
                    Log.d("RechargeActivity", "支付处理中: $memo")
                }
                "4000" -> {
                    // 订单支付失败
                    Toast.makeText(this, "支付失败: $memo", Toast.LENGTH_SHORT).show()
                    Log.e("RechargeActivity", "支付失败: $memo")
                }
                "5000" -> {
                    // 重复请求
                    Toast.makeText(this, "重复请求", Toast.LENGTH_SHORT).show()
                    Log.w("RechargeActivity", "重复请求: $memo")
                }
                "6001" -> {
                    // 用户中途取消
                    Toast.makeText(this, "支付已取消", Toast.LENGTH_SHORT).show()
                    Log.d("RechargeActivity", "用户取消支付: $memo")
                }
                "6002" -> {
                    // 网络连接出错
                    Toast.makeText(this, "网络连接出错，请检查网络", Toast.LENGTH_SHORT).show()
                    Log.e("RechargeActivity", "网络连接出错: $memo")
                }
                "6004" -> {
                    // 支付结果未知，请查询订单状态
                    Toast.makeText(this, "支付结果未知，请查询订单状态", Toast.LENGTH_SHORT).show()
                    Log.w("RechargeActivity", "支付结果未知: $memo")
                }
                else -> {
                    // 其他状态码
                    Toast.makeText(this, "支付失败: $memo (错误码: $resultStatus)", Toast.LENGTH_SHORT).show()
                    Log.e("RechargeActivity", "支付失败，错误码: $resultStatus, 错误信息: $memo")
                }
            }

        } catch (e: Exception) {
            Log.e("RechargeActivity", "处理支付宝支付结果失败", e)
            Toast.makeText(this, "处理支付结果失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 处理支付宝返回的Intent
     */
    private fun handleAlipayResult(intent: Intent?) {
        // Receives both the activity's current Intent from onResume and new Intents from
        // onNewIntent.
        if (intent == null) return

        try {
            val data = intent.data
            // Only URIs with the alipays scheme are handled. Any other Intent data is left
            // untouched.
            if (data != null && data.scheme == "alipays") {
                // The Intent's data is cleared before parsing, while the local data still holds
                // the Uri, so later resumes with this Intent skip it.
                intent.data = null
                // getQueryParameter returns the decoded "result" value. parseAlipayResultString
                // then splits that value into its own key-value pairs.
                val resultParam = data.getQueryParameter("result")
                Log.d("RechargeActivity", "从Intent接收到的支付宝支付结果: $resultParam")

                // 如果有result参数，尝试解析
                if (resultParam != null) {
                    val result = parseAlipayResultString(resultParam)
                    handleAlipayPayResult(result)
                }
            }
        } catch (e: Exception) {
            Log.e("RechargeActivity", "处理Intent返回的支付宝结果失败", e)
        }
    }

    /**
     * 解析支付宝返回的结果字符串
     */
    private fun parseAlipayResultString(resultString: String): Map<String, String> {
        // Unlike parseAlipayParams, keys are not decoded and there is no trim or leading-'&'
        // removal; only values pass through URLDecoder. For example, "resultStatus=9000&memo=ok"
        // gives {resultStatus=9000, memo=ok}.
        val params = mutableMapOf<String, String>()
        try {
            val pairs = resultString.split("&")
            for (pair in pairs) {
                val keyValue = pair.split("=", limit = 2)
                if (keyValue.size == 2) {
                    params[keyValue[0]] = URLDecoder.decode(keyValue[1], "UTF-8")
                }
            }
        } catch (e: Exception) {
            Log.e("RechargeActivity", "解析支付宝结果字符串失败", e)
        }
        return params
    }

    /**
     * Logs the order string and shows it in a long Toast. No payment SDK is called on this path,
     * and confirmPayment hides the mask after this returns.
     */
    private fun handleWechatPayment(wechatParams: String) {
        try {
            // 处理微信支付参数
            Log.d("RechargeActivity", "处理微信支付，参数: $wechatParams")

            Toast.makeText(this, "微信支付参数已获取: $wechatParams", Toast.LENGTH_LONG).show()

        } catch (e: Exception) {
            Log.e("RechargeActivity", "处理微信支付失败", e)
            Toast.makeText(this, "处理微信支付失败: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
