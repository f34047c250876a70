package com.example.danmaku.app.ui.widgets

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.example.danmaku.R
import com.example.danmaku.databinding.DialogSetPasswordBinding

/**
 * 登录后提示设置登录密码：两次输入一致且不少于6位才交给回调，“跳过”直接关闭
 */
class SetPasswordDialog : DialogFragment() {

    private var onPasswordSetListener: ((String) -> Unit)? = null
    private var onDismissListener: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = DialogSetPasswordBinding.inflate(inflater, container, false)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        binding.btnSetPassword.setOnClickListener {
            val password = binding.etPassword.text.toString()
            val confirmPassword = binding.etConfirmPassword.text.toString()
            when {
                password.length < MIN_PASSWORD_LENGTH ->
                    binding.etPassword.error = getString(R.string.password_too_short)
                password != confirmPassword ->
                    binding.etConfirmPassword.error = getString(R.string.password_not_match)
                else -> {
                    onPasswordSetListener?.invoke(password)
                    dismiss()
                }
            }
        }
        binding.btnSkip.setOnClickListener { dismiss() }
        return binding.root
    }

    fun setOnPasswordSetListener(listener: (String) -> Unit) {
        onPasswordSetListener = listener
    }

    fun setOnDismissListener(listener: () -> Unit) {
        onDismissListener = listener
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismissListener?.invoke()
    }

    companion object {
        private const val MIN_PASSWORD_LENGTH = 6

        fun newInstance(): SetPasswordDialog = SetPasswordDialog()
    }
}
