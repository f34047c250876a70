/*
 * Shows a shared clone's name, intro and avatar from intent extras behind a gift box whose hint
 * pulses until the box is tapped. The first tap starts a one-time sequence: vibration, hint
 * fade-out and the lid-and-bow animation right away, then particles and glow at 400ms, content
 * pop-up and float at 600ms, and the confirm button with a toast at 800ms. The delays are posted
 * on a main-thread handler and counted from the tap. isOpened stops a second tap from restarting
 * the sequence. Confirm shows a toast and closes the screen; nothing is stored by the code here.
 */
package com.example.danmaku.app.ui.danmaku

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.example.danmaku.R
import com.example.danmaku.app.utils.FixedToast
import com.example.danmaku.app.utils.ImageLoader

/**
 * 礼品盒动画界面（分享码跳转的界面）
 * 
 * 功能：
 * 1. 展示礼品盒动画，点击后打开
 * 2. 显示分享得到的AI分身信息
 * 3. 点击确定按钮提示已加入角色管理-AI分身分组并关闭界面
 */
class GiftBoxCloneActivity : AppCompatActivity() {

    /**
     * Intent extra keys for callers. onCreate reads the name, intro and avatar URL.
     */
    companion object {
        const val EXTRA_SHARE_CODE = "share_code"
        const val EXTRA_CLONE_NAME = "clone_name"
        const val EXTRA_CLONE_INTRO = "clone_intro"
        const val EXTRA_CLONE_AVATAR_URL = "clone_avatar_url"
    }

    /**
     * Set when opening starts and never cleared, so the box opens at most once per activity
     * instance.
     */
    private var isOpened = false
    /**
     * Bound to the main looper, so the delayed animation steps run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 设置透明背景
        window.setBackgroundDrawableResource(android.R.color.transparent)
        setContentView(R.layout.activity_gift_box_clone)

        // 获取传递的参数
        val cloneName = intent.getStringExtra(EXTRA_CLONE_NAME) ?: "来自分享的分身"
        val cloneIntro = intent.getStringExtra(EXTRA_CLONE_INTRO) ?: "通过分享码添加的AI分身"
        val cloneAvatarUrl = intent.getStringExtra(EXTRA_CLONE_AVATAR_URL)

        // 初始化视图
        val particleView = findViewById<ParticleView>(R.id.particleView)
        val glowView = findViewById<View>(R.id.glow_view)
        val giftBoxContainer = findViewById<View>(R.id.gift_box_container)
        val giftLid = findViewById<View>(R.id.gift_lid)
        val bow = findViewById<ImageView>(R.id.bow)
        val giftContent = findViewById<LinearLayout>(R.id.gift_content)
        val tvHint = findViewById<TextView>(R.id.tv_hint)
        val btnConfirm = findViewById<LinearLayout>(R.id.btn_confirm)
        val ivCloneAvatar = findViewById<ImageView>(R.id.iv_clone_avatar)
        val tvCloneName = findViewById<TextView>(R.id.tv_clone_name)
        val tvCloneIntro = findViewById<TextView>(R.id.tv_clone_intro)

        // 设置分身信息
        tvCloneName.text = cloneName
        tvCloneIntro.text = cloneIntro
        
        // 加载头像
        if (!cloneAvatarUrl.isNullOrBlank()) {
            ImageLoader.loadImage(this, cloneAvatarUrl, ivCloneAvatar, null)
        }

        // 点击礼品盒打开
        giftBoxContainer.setOnClickListener {
            if (!isOpened) {
                openGiftBox(particleView, glowView, giftLid, bow, giftContent, tvHint, btnConfirm)
            }
        }

        // 点击确定按钮，提示并关闭界面
        btnConfirm.setOnClickListener {
            FixedToast.showShort(this, "已加入角色管理-AI分身分组")
            finish()
        }

        // 启动提示文字的动画
        startHintAnimation(tvHint)
    }

    /**
     * 打开礼品盒动画
     */
    private fun openGiftBox(
        particleView: ParticleView,
        glowView: View,
        giftLid: View,
        bow: View,
        giftContent: View,
        tvHint: View,
        btnConfirm: View
    ) {
        // Set before any animation so taps during the sequence cannot start it again.
        isOpened = true
        
        // 震动效果
        vibrate()
        
        // 隐藏提示文字
        tvHint.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction { tvHint.visibility = View.GONE }
            .start()

        // 礼盖打开动画：向上旋转 + 向上移动
        animateLidOpen(giftLid, bow)
        
        // 延迟展开粒子
        handler.postDelayed({
            particleView.explode()
            // 光晕闪烁动画
            animateGlow(glowView)
        }, 400)

        // 延迟显示内容
        handler.postDelayed({
            // 礼物内容弹出效果
            animateContentShow(giftContent)
        }, 600)

        // 延迟显示确定按钮
        handler.postDelayed({
            animateButtonShow(btnConfirm)
            FixedToast.showShort(this, "获得分身！")
        }, 800)
    }

    /**
     * 礼盖打开动画
     */
    private fun animateLidOpen(lid: View, bow: View) {
        // 礼盖向上旋转打开
        val lidRotationAnimator = ObjectAnimator.ofFloat(lid, View.ROTATION_X, 0f, -120f)
        val lidTranslationAnimator = ObjectAnimator.ofFloat(lid, View.TRANSLATION_Y, 0f, -100f)
        val lidAlphaAnimator = ObjectAnimator.ofFloat(lid, View.ALPHA, 1f, 0.3f)

        // 蝴蝶结向上飞出
        val bowTranslationAnimator = ObjectAnimator.ofFloat(bow, View.TRANSLATION_Y, 0f, -80f)
        val bowScaleXAnimator = ObjectAnimator.ofFloat(bow, View.SCALE_X, 1f, 0.5f)
        val bowScaleYAnimator = ObjectAnimator.ofFloat(bow, View.SCALE_Y, 1f, 0.5f)
        val bowAlphaAnimator = ObjectAnimator.ofFloat(bow, View.ALPHA, 1f, 0f)

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(
            lidRotationAnimator,
            lidTranslationAnimator,
            lidAlphaAnimator,
            bowTranslationAnimator,
            bowScaleXAnimator,
            bowScaleYAnimator,
            bowAlphaAnimator
        )
        // All seven animators share the 800ms duration. The overshoot interpolator carries each
        // value past its end, for example beyond -100px for the lid, before it settles.
        animatorSet.duration = 800
        animatorSet.interpolator = OvershootInterpolator()
        animatorSet.start()
    }

    /**
     * 光晕闪烁动画
     */
    private fun animateGlow(glowView: View) {
        // The glow starts invisible, rises through 0.6 to 1 and drops back over 2s. REVERSE then
        // plays each cycle backwards, without end.
        val alphaAnimator = ObjectAnimator.ofFloat(glowView, View.ALPHA, 0f, 0.6f, 1f, 0.6f)
        alphaAnimator.duration = 2000
        alphaAnimator.repeatCount = ObjectAnimator.INFINITE
        alphaAnimator.repeatMode = ObjectAnimator.REVERSE

        val scaleXAnimator = ObjectAnimator.ofFloat(glowView, View.SCALE_X, 1f, 1.1f, 1f)
        scaleXAnimator.duration = 2000
        scaleXAnimator.repeatCount = ObjectAnimator.INFINITE
        scaleXAnimator.repeatMode = ObjectAnimator.REVERSE

        val scaleYAnimator = ObjectAnimator.ofFloat(glowView, View.SCALE_Y, 1f, 1.1f, 1f)
        scaleYAnimator.duration = 2000
        scaleYAnimator.repeatCount = ObjectAnimator.INFINITE
        scaleYAnimator.repeatMode = ObjectAnimator.REVERSE

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(alphaAnimator, scaleXAnimator, scaleYAnimator)
        animatorSet.start()
    }

    /**
     * 内容显示动画
     */
    private fun animateContentShow(giftContent: View) {
        // Scales from zero about the default centre pivot, so the content grows out of its middle.
        val scaleXAnimator = ObjectAnimator.ofFloat(giftContent, View.SCALE_X, 0f, 1f)
        val scaleYAnimator = ObjectAnimator.ofFloat(giftContent, View.SCALE_Y, 0f, 1f)
        val alphaAnimator = ObjectAnimator.ofFloat(giftContent, View.ALPHA, 0f, 1f)
        // Ends at -40px, which is where the floating animation's keyframes begin.
        val translationAnimator = ObjectAnimator.ofFloat(giftContent, View.TRANSLATION_Y, 0f, -40f)

        val animatorSet = AnimatorSet()
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator, translationAnimator)
        animatorSet.duration = 600
        animatorSet.interpolator = OvershootInterpolator(1.2f)
        animatorSet.start()
        
        // 启动浮动动画
        startFloatAnimation(giftContent)
    }

    /**
     * 按钮显示动画
     */
    private fun animateButtonShow(btnConfirm: View) {
        val translationAnimator = ObjectAnimator.ofFloat(btnConfirm, View.TRANSLATION_Y, 20f, 0f)
        val alphaAnimator = ObjectAnimator.ofFloat(btnConfirm, View.ALPHA, 0f, 1f)

        // Made visible just before the fade starts from alpha 0.
        btnConfirm.visibility = View.VISIBLE
        val animatorSet = AnimatorSet()
        animatorSet.playTogether(translationAnimator, alphaAnimator)
        animatorSet.duration = 600
        animatorSet.interpolator = AccelerateDecelerateInterpolator()
        animatorSet.start()
    }

    /**
     * 浮动动画
     */
    private fun startFloatAnimation(view: View) {
        // Moves the content between -40 and -50px, a 10px rise, with each 2s pass reversed,
        // without end.
        val floatAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -40f, -50f, -40f)
        floatAnimator.duration = 2000
        floatAnimator.repeatCount = ObjectAnimator.INFINITE
        floatAnimator.repeatMode = ObjectAnimator.REVERSE
        floatAnimator.start()
    }

    /**
     * 提示文字闪烁动画
     */
    private fun startHintAnimation(tvHint: TextView) {
        // Keeps the hint between 0.6 and full opacity, with 2s passes that run forever.
        val alphaAnimator = ObjectAnimator.ofFloat(tvHint, View.ALPHA, 0.6f, 1f, 0.6f)
        alphaAnimator.duration = 2000
        alphaAnimator.repeatCount = ObjectAnimator.INFINITE
        alphaAnimator.repeatMode = ObjectAnimator.REVERSE
        alphaAnimator.start()
    }

    /**
     * 震动效果
     * 使用短时间的双次振动
     */
    private fun vibrate() {
        // Any failure, such as a SecurityException when the vibrate permission is missing, is
        // swallowed so the opening animation still runs.
        try {
            // API 31 and above uses VibratorManager's default vibrator; older versions use the
            // deprecated vibrator service. A failed cast gives null and no vibration.
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vibratorManager?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }

            vibrator?.let {
                // 振动模式：开启50ms，关闭100ms，再开启50ms（总共200ms）
                val pattern = longArrayOf(0, 50, 100, 50)
                // Each amplitude matches the timing at the same index: 0 for the off parts and
                // 255, the highest value allowed, for the two pulses. Repeat index -1 plays the
                // waveform once.
                val amplitude = intArrayOf(0, 255, 0, 255)
                it.vibrate(VibrationEffect.createWaveform(pattern, amplitude, -1))
            }
        } catch (e: Exception) {
            // 静默处理异常
        }
    }
}
