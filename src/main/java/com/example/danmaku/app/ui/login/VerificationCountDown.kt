package com.example.danmaku.app.ui.login

import android.os.CountDownTimer
import android.widget.TextView

import com.example.danmaku.R

/**
 * Runs 60 s in 1 s ticks; only onFinish re-enables the view.
 */
class VerificationCountDown(private val tvGetVerification: TextView? , private val activity: LoginActivity) : CountDownTimer(60000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Integer division floors the value, e.g. 59999 ms shows 59s.
            val seconds = millisUntilFinished / 1000
            tvGetVerification?.text = "重新获取 ${seconds}s"
        }

        override fun onFinish() {
            tvGetVerification?.text = activity.getString(R.string.get_verification)
            tvGetVerification?.isEnabled = true
        }
    }
