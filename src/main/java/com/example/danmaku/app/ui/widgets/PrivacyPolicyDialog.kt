package com.example.danmaku.app.ui.widgets

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Html
import com.example.danmaku.R
import com.example.danmaku.databinding.DialogPrivacyPolicyBinding

/**
 * 首次启动时的隐私政策弹窗：必须点“同意”或“不同意”才能关闭
 */
class PrivacyPolicyDialog(activity: Activity) : Dialog(activity, R.style.PrivacyPolicyDialog) {

    private val binding = DialogPrivacyPolicyBinding.inflate(activity.layoutInflater)
    private var onAgreeListener: (() -> Unit)? = null
    private var onDisagreeListener: (() -> Unit)? = null

    init {
        setContentView(binding.root)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // 与隐私政策页面同一份内容（HTML 字符串资源）
        binding.tvPrivacyContent.text =
            Html.fromHtml(activity.getString(R.string.privacy_policy_content), Html.FROM_HTML_MODE_COMPACT)
        binding.btnPrivacyAgree.setOnClickListener {
            dismiss()
            onAgreeListener?.invoke()
        }
        binding.btnPrivacyDisagree.setOnClickListener {
            dismiss()
            onDisagreeListener?.invoke()
        }
    }

    fun setOnAgreeListener(listener: () -> Unit) {
        onAgreeListener = listener
    }

    fun setOnDisagreeListener(listener: () -> Unit) {
        onDisagreeListener = listener
    }
}
