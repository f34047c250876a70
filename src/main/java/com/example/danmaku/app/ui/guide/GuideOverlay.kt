/*
 * Runs a ten-step first-use guide inside a full-screen FrameLayout laid over the activity's
 * content view. Each step finds a real view in the activity or its fragments, then inflates a
 * guide layout above a dimming MaskView with a hole cut around that view. It places the guide's
 * text and arrow relative to the view's centre. nextStep saves the step number through
 * GuideManager so show() can resume there, and the last step marks the guide done and removes the
 * overlay. Steps whose target is missing retry on a timer while currentStep still names them.
 * Target views get wrapping click listeners that run their earlier listener, read by reflection,
 * before advancing.
 */
package com.example.danmaku.app.ui.guide

import android.app.Activity
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.danmaku.R
import com.example.danmaku.app.utils.GuideManager

/**
 * 引导遮罩管理类
 */
class GuideOverlay(private val activity: Activity) {
    
    /**
     * The full-screen FrameLayout while the guide is shown, null otherwise. show() treats it as
     * the already-shown flag, and showStep draws nothing while it is null.
     */
    private var overlayView: ViewGroup? = null
    /**
     * Index of the step on screen, one of the STEP_ constants. Delayed retries and wrapped click
     * listeners compare against it, so work queued for an earlier step does nothing once this has
     * moved on.
     */
    private var currentStep: Int = STEP_WELCOME
    private var onStepComplete: ((Int) -> Unit)? = null
    /**
     * The mask most recently added to the container. It is replaced whenever a new mask is built.
     */
    private var maskView: MaskView? = null // 保存当前的遮罩引用
    private var bubbleView: View? = null
    private var highlightView: View? = null
    
    /**
     * 显示引导遮罩
     */
    fun show() {
        // The activity's content FrameLayout. The overlay is added as its last child, so it draws
        // above the app's own views.
        val rootView = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
        // A second call while the overlay is shown does nothing, which keeps one overlay per
        // instance.
        if (overlayView != null) {
            return // 已经显示
        }
        
        // 创建全屏遮罩容器
        val container = FrameLayout(activity)
        container.layoutParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        container.id = R.id.guide_overlay
        
        // Set before showStep runs, because showStep returns at once while overlayView is null.
        overlayView = container
        // The step is read from GuideManager next, so a guide left part-way resumes at the step
        // last saved by nextStep.
        rootView.addView(container)
        
        // 获取当前步骤
        currentStep = GuideManager.getCurrentStep(activity)
        
        // 显示当前步骤
        showStep(currentStep)
    }
    
    /**
     * 显示指定步骤的引导
     */
    fun showStep(step: Int) {
        // Stored even when no overlay is shown, so calling this before show() only changes which
        // step is current.
        currentStep = step
        val container = overlayView ?: return
        
        // 清除所有遮罩视图
        val existingMasks = (0 until container.childCount)
            .map { index -> container.getChildAt(index) }
            .filterIsInstance<MaskView>()
        // Masks are removed and the field cleared, then the full clear below also drops the
        // previous step's guide layout and any views it added. The container starts each step
        // empty.
        existingMasks.forEach { container.removeView(it) }
        maskView = null
        
        // 清除其他视图（如气泡、高亮等）
        container.removeAllViews()
        
        // 这些步骤会在各自的方法中根据需要添加遮罩
        val shouldShowMask = when (step) {
            // These steps start without a mask. Each adds one with a hole through
            // createMaskWithHole once its target is found, so a screen waiting on a retry is not
            // dimmed. The welcome and danmaku toggle steps get a plain full mask here, and the
            // toggle step later replaces it with a holed one.
            STEP_ADD_CHARACTER,
            STEP_CHARACTER_MANAGE,
            STEP_CHARACTER_PLAZA_TAB,
            STEP_DANMAKU_SETTINGS_TAB,
            STEP_DANMAKU_SETTINGS,
            STEP_HOME_ENABLE,
            STEP_SIDE_MENU,
            STEP_FLOATING_DRAG -> false // 这些步骤的遮罩会在各自的方法中根据需要添加
            else -> true // 默认显示遮罩
        }
        
        // Index 0 puts the mask under every view the step method adds afterwards, so the guide
        // text draws above the dimming.
        if (shouldShowMask) {
            // 重新添加遮罩容器（在最底层）
            maskView = MaskView(activity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            
            // 将遮罩视图作为第一个子视图添加（在最底层）
            container.addView(maskView, 0)
        }
        
        // 根据步骤显示不同的气泡和高亮（气泡会被添加到遮罩之上）
        when (step) {
            // Each step method inflates its own layout into the container. A step number outside
            // 0..9 leaves only the plain mask.
            STEP_WELCOME -> showWelcomeStep(container)
            STEP_CHARACTER_PLAZA_TAB -> showCharacterPlazaTabStep(container)
            STEP_ADD_CHARACTER -> showAddCharacterStep(container)
            STEP_CHARACTER_MANAGE -> showCharacterManageStep(container)
            STEP_DANMAKU_SETTINGS_TAB -> showDanmakuSettingsTabStep(container)
            STEP_DANMAKU_SETTINGS -> showDanmakuSettingsStep(container)
            STEP_DANMAKU_TOGGLE -> showDanmakuToggleStep(container)
            STEP_HOME_ENABLE -> showHomeEnableStep(container)
            STEP_SIDE_MENU -> showSideMenuStep(container)
            STEP_FLOATING_DRAG -> showFloatingDragStep(container)
        }
    }
    
    /**
     * 设置步骤完成监听器
     */
    fun setOnStepCompleteListener(listener: (Int) -> Unit) {
        // Only stores the callback. A later call replaces the earlier one.
        onStepComplete = listener
    }
    
    /**
     * 完成当前步骤，进入下一步
     */
    fun nextStep() {
        // Advances only up to the last index, TOTAL_STEPS - 1 = 9; calling this on step 9 finishes
        // the guide instead of saving step 10. The new step is saved before it is shown, so a
        // restart during its retries still resumes there.
        if (currentStep < TOTAL_STEPS - 1) {
            currentStep++
            GuideManager.saveCurrentStep(activity, currentStep)
            showStep(currentStep)
        } else {
            // 引导完成
            completeGuide()
        }
    }
    
    /**
     * 完成整个引导流程
     */
    fun completeGuide() {
        // Records completion through GuideManager, then removes the overlay.
        GuideManager.markGuideCompleted(activity)
        hide()
    }
    
    /**
     * 隐藏遮罩
     */
    fun hide() {
        // Removes the container together with everything in it. Clearing overlayView lets a later
        // show() build a new one.
        overlayView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            overlayView = null
        }
    }
    
    // ========== 各步骤的显示逻辑 ==========
    
    private fun showWelcomeStep(container: ViewGroup) {
        // Inflated against the container for its layout params but attached with MATCH_PARENT. The
        // guide layout therefore fills the overlay and its children can be placed by margins.
        val guideView = LayoutInflater.from(activity).inflate(R.layout.guide_step_welcome, container, false)
        container.addView(guideView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        
        // Welcome has no target view and no positioning. Its action button is the way on to step
        // 1.
        guideView.findViewById<TextView>(R.id.btn_guide_action)?.setOnClickListener {
            nextStep()
        }
    }
    
    private fun showCharacterPlazaTabStep(container: ViewGroup) {
        // Null when the activity is some other class. The click handler then falls back to the
        // tab's earlier listener.
        val mainActivity = activity as? com.example.danmaku.app.ui.main.MainActivity
        val squareTab = activity.findViewById<View>(R.id.tab_square) // tab_square 是角色广场按钮
        
        // The tab may not be inflated yet. The step retries every 500 ms while it is still
        // current, and adds nothing to the container until the tab appears.
        if (squareTab == null) {
            container.postDelayed({
                if (currentStep == STEP_CHARACTER_PLAZA_TAB) {
                    showCharacterPlazaTabStep(container)
                }
            }, 500)
            return
        }
        
        val guideView = LayoutInflater.from(activity).inflate(R.layout.guide_step_character_plaza, container, false)
        container.addView(guideView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        
        // Worked example at density 2 for a tab centred at (360, 1850) in overlay pixels. The
        // content goes to margin (360 - 320, 1850 - 500) = (40, 1350) and the arrow to (360, 1850
        // - 212) = (360, 1638), above the tab.
        positionGuideViewRelativeToTarget(
            guideView = guideView,
            targetView = squareTab,
            overlay = container,
            contentOffsetX = -160f,
            contentOffsetY = -250f,
            arrowOffsetX = 0f,
            arrowOffsetY = -106f
        )
        
        // 使用 MaskView 的镂空功能，保护底部导航栏不被遮挡
        val bottomNav = activity.findViewById<View>(R.id.bottom_tab_bar)
        if (bottomNav != null) {
            // The hole is the whole bottom bar, so every tab stays undimmed, not only the square
            // tab.
            createMaskWithHole(bottomNav, container)
        }
        
        // 获取原始的 OnClickListener，以便在拦截后执行原始逻辑
        val originalClickListener = readClickListener(squareTab)
        
        // 点击角色广场按钮后，进入下一步
        squareTab.setOnClickListener { v ->
            if (mainActivity != null) {
                // With MainActivity the screen switch is called directly instead of through the
                // reflected listener. Either way the screen changes before the step check below.
                mainActivity.switchToCharacterSquareFragment()
            } else {
                originalClickListener?.onClick(v)
            }
            // After the guide has moved past this step, the wrapped listener still does the tab's
            // normal work but no longer advances the guide.
            if (currentStep != STEP_CHARACTER_PLAZA_TAB) return@setOnClickListener
            
            // 点击后进入下一步（等待Fragment加载）
            Handler(Looper.getMainLooper()).postDelayed({
                // Waits 800 ms so the newly selected fragment can attach before step 2 searches
                // its list for an add button.
                nextStep()
            }, 800)
        }
    }
    
    private fun showAddCharacterStep(container: ViewGroup) {
        // 直接尝试查找第一个添加按钮（可能在任何Fragment中）
        
        // 创建引导内容视图
        val guideView = LayoutInflater.from(activity).inflate(R.layout.guide_step_add_character, container, false)
        // Looked up after inflating but before attaching. On a miss the inflated view is dropped
        // and the step retries every 1000 ms while still current.
        val targetView = findFirstAddButtonInRecyclerView()
        
        if (targetView == null) {
            // 如果找不到，延迟重试
            container.postDelayed({
                if (currentStep == STEP_ADD_CHARACTER) {
                    showAddCharacterStep(container)
                }
            }, 1000)
            return
        }
        
        // 添加引导内容视图到容器
        container.addView(guideView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        
        // Same arrangement as the plaza tab step, with the content shifted 200 dp left of the
        // button's centre instead of 160 dp.
        positionGuideViewRelativeToTarget(
            guideView = guideView,
            targetView = targetView,
            overlay = container,
            contentOffsetX = -200f,
            contentOffsetY = -250f,
            arrowOffsetX = 0f,
            arrowOffsetY = -106f
        )
        
        // 使用 MaskView 的镂空功能，镂空包含第一个+号的整个区域
        // 查找第一个+号的父容器（RecyclerView的直接子项）
        var containerView: View? = targetView.parent as? View
        // 向上查找，直到父视图为RecyclerView
        while (containerView != null && 
               containerView.parent != null && 
               containerView.parent !is RecyclerView) {
            // Climbs to the view whose parent is the RecyclerView, which is the list item holding
            // the button, so the hole covers the whole item. If the button is not inside a
            // RecyclerView, the climb reaches the root, whose parent is not a View, and the cast
            // gives null.
            containerView = containerView.parent as? View
        }
        
        // 如果找到容器，使用MaskView的镂空功能
        if (containerView != null) {
            createMaskWithHole(containerView, container)
        } else {
            // 如果找不到容器，创建普通遮罩
            maskView = MaskView(activity).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
            // Without an item to cut out, a plain full mask is added at index 0, since showStep
            // skipped the mask for this step.
            container.addView(maskView, 0)
        }
        
        // 获取原始的 OnClickListener，以便在拦截后执行原始逻辑
        val originalClickListener = readClickListener(targetView)
        
        targetView.setOnClickListener { clickedView ->
            // 先执行原始的点击逻辑
            originalClickListener?.onClick(clickedView)
            // Checked after the original listener, so later taps on the same button keep their
            // normal behaviour.
            if (currentStep != STEP_ADD_CHARACTER) return@setOnClickListener
            
            // 然后进入下一步
            Handler(Looper.getMainLooper()).postDelayed({
                nextStep()
            }, 500)
        }
    }
    
    /**
     * 查找RecyclerView中的第一个+按钮
     * 优先在第一个可见的item中查找，如果找不到再在所有Fragment中查找
     */
    private fun findFirstAddButtonInRecyclerView(): View? {
        // 先尝试在角色列表中查找
        val recyclerView = findViewInAllFragments(R.id.rv_characters)
        if (recyclerView is RecyclerView) {
            // Only LinearLayoutManager and its subclasses are handled. Any other manager goes
            // straight to the general search.
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
            if (layoutManager != null) {
                // 获取第一个可见的item位置
                val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
                // NO_POSITION comes back when the list is empty or not laid out yet.
                if (firstVisiblePosition != RecyclerView.NO_POSITION) {
                    val firstVisibleView = layoutManager.findViewByPosition(firstVisiblePosition)
                    if (firstVisibleView != null) {
                        // 查找第一个可见的+号按钮
                        val addView = firstVisibleView.findViewById<View>(R.id.btn_add)
                        // The button must itself be VISIBLE. Otherwise the result is any visible
                        // btn_add from the fragment search, or failing that the activity-wide
                        // lookup, which ignores visibility.
                        if (addView != null && addView.visibility == View.VISIBLE) {
                            return addView
                        }
                    }
                }
            }
        }
        // 如果在列表中找不到，尝试遍历所有Fragment
        return findViewInAllFragments(R.id.btn_add)
    }
    
    private fun showCharacterManageStep(container: ViewGroup) {
        // 查找角色管理卡片（ID为 R.id.card_manage），只查找可见的视图
        val manageCard = findViewInAllFragments(R.id.card_manage)
        
        // Retries every 1000 ms while this step is current. The fragment search prefers a visible
        // card but may return a hidden one from its activity-wide fallback.
        if (manageCard == null) {
            // 如果找不到，延迟重试
            container.postDelayed({
                if (currentStep == STEP_CHARACTER_MANAGE) {
                    showCharacterManageStep(container)
                }
            }, 1000)
            return
        }
        
        // 创建引导内容视图
        val guideView = LayoutInflater.from(activity).inflate(R.layout.guide_step_character_manage, container, false)
        
        // 添加引导内容视图到容器
        container.addView(guideView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        
        // 位置调整到下方
        positionGuideViewRelativeToTarget(
            guideView = guideView,
            targetView = manageCard,
            overlay = container,
            contentOffsetX = -170f,
            contentOffsetY = 105f,
            arrowOffsetX = 50f,  // 箭头横向偏移贴到形状边缘
            arrowOffsetY = 40f   // 箭头纵向偏移贴到形状的上方边缘
        )
        
        // 使用 MaskView 的镂空功能，在角色管理卡片上方创建镂空区域
        createMaskWithHole(manageCard, container)
        
        // 获取原始的 OnClickListener，以便在拦截后执行原始逻辑
        val originalClickListener = readClickListener(manageCard)
        
        // 拦截点击事件，先执行原始逻辑再进入下一步
        
        manageCard.setOnClickListener { clickedView ->
            // 执行原始的点击监听器
            originalClickListener?.onClick(clickedView)
            // The card's positioning above uses positive Y offsets, so the content and arrow sit
            // below the card's centre, unlike the earlier steps.
            if (currentStep != STEP_CHARACTER_MANAGE) return@setOnClickListener
            
            // 然后进入下一步
            Handler(Looper.getMainLooper()).postDelayed({
                nextStep()
            }, 800)
        }
    }
    
    private fun showDanmakuSettingsTabStep(container: ViewGroup) {
        // 查找弹幕设置Tab（在底部导航栏中，ID为 R.id.tab_setting）
        val settingsTab = activity.findViewById<View>(R.id.tab_setting)
        
        // Same 500 ms retry as the plaza tab, since both targets sit in the bottom bar and are
        // looked up on the activity.
        if (settingsTab == null) {
            container.postDelayed({
                if (currentStep == STEP_DANMAKU_SETTINGS_TAB) {
                    showDanmakuSettingsTabStep(container)
                }
            }, 500)
            return
        }
        
        // 创建引导内容视图
        val guideView = LayoutInflater.from(activity).inflate(R.layout.guide_step_danmaku_settings_tab, container, false)
        
        // 添加引导内容视图到容器
        container.addView(guideView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        
        // 位置调整到上方
        positionGuideViewRelativeToTarget(
            guideView = guideView,
            targetView = settingsTab,
            overlay = container,
            contentOffsetX = -50f,
            contentOffsetY = -248f,
            arrowOffsetX = -0f,
            arrowOffsetY = -106f
        )
        
        // 使用 MaskView 的镂空功能，保护底部导航栏
        val bottomNav = activity.findViewById<View>(R.id.bottom_tab_bar)
        if (bottomNav != null) {
            // Holes the whole bottom bar again. The settings tab's own listener is wrapped below.
            createMaskWithHole(bottomNav, container)
        }
        
        // 获取原始的 OnClickListener，以便在拦截后执行原始逻辑
        val originalClickListener = readClickListener(settingsTab)
        
        // 拦截点击事件，先执行原始逻辑再进入下一步
        
        settingsTab.setOnClickListener { clickedView ->
            // 执行原始的点击监听器
            originalClickListener?.onClick(clickedView)
            if (currentStep != STEP_DANMAKU_SETTINGS_TAB) return@setOnClickListener
            
            // 然后进入下一步
            Handler(Looper.getMainLooper()).postDelayed({
                nextStep()
            }, 500)
        }
    }
    
    private fun showDanmakuSettingsStep(container: ViewGroup) {
        // 查找弹幕模式选择按钮（ID为 R.id.btn_mode_normal）
        val modeNormalBtn = findViewInAllFragments(R.id.btn_mode_normal)
        
        // Retries every 1000 ms while this step is current. Nothing is attached until the button
        // is found.
        if (modeNormalBtn == null) {
            container.postDelayed({
                if (currentStep == STEP_DANMAKU_SETTINGS) {
                    showDanmakuSettingsStep(container)
                }
            }, 1000)
            return
        }
        
        // 创建引导内容视图
        val guideView = LayoutInflater.from(activity).inflate(R.layout.guide_step_danmaku_settings, container, false)
        
        // 添加引导内容视图到容器
        container.addView(guideView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        
        // 查找弹幕模式按钮所在的 CardView（通过向上遍历父视图树）
        var cardView: View? = modeNormalBtn.parent as? View
        // Climbs to the nearest CardView ancestor. If there is none the loop ends at null, and the
        // guide layout then stays at its inflated positions with no mask at all, since showStep
        // left this step unmasked.
        while (cardView != null && cardView !is androidx.cardview.widget.CardView) {
            cardView = cardView.parent as? View
        }
        
        if (cardView != null) {
            // Positive Y offsets, 140 dp for content and 76 dp for the arrow, place both below the
            // card's centre.
            positionGuideViewRelativeToTarget(
                guideView = guideView,
                targetView = cardView,
                overlay = container,
                contentOffsetX = -150.5f,
                contentOffsetY = 140f,
                arrowOffsetX = 0f,
                arrowOffsetY = 76f
            )
            
            // 使用 MaskView 的镂空功能，在 CardView 上方创建镂空区域
            createMaskWithHole(cardView, container)
        }
        
        // 获取原始的 OnClickListener，以便在拦截后执行原始逻辑
        val originalClickListener = readClickListener(modeNormalBtn)
        
        // 拦截点击事件，先执行原始逻辑再进入下一步
        
        modeNormalBtn.setOnClickListener { clickedView ->
            // 执行原始的点击监听器（保持原有行为）
            originalClickListener?.onClick(clickedView)
            if (currentStep != STEP_DANMAKU_SETTINGS) return@setOnClickListener
            
            // 然后进入下一步
            Handler(Looper.getMainLooper()).postDelayed({
                nextStep()
            }, 500)
        }
    }
    
    private fun showDanmakuToggleStep(container: ViewGroup) {
        // Inflated and attached before the target lookup, unlike most steps, so a miss below has
        // to remove it before retrying.
        val guideView = LayoutInflater.from(activity).inflate(R.layout.guide_step_danmaku_toggle, container, false)
        container.addView(guideView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        
        // 调整教学文案位置到首页（tab_home）上方
        val homeTab = activity.findViewById<View>(R.id.tab_home)
        // This step keeps showStep's full mask unless the bottom bar is found, in which case
        // createMaskWithHole replaces it with a holed one.
        val bottomNav = activity.findViewById<View>(R.id.bottom_tab_bar)
        
        if (homeTab != null) {
            // 位置调整到首页上方
            positionGuideViewRelativeToTarget(
                guideView = guideView,
                targetView = homeTab,
                overlay = container,
                contentOffsetX = -53f,
                contentOffsetY = -246f,
                arrowOffsetX = 0f,
                arrowOffsetY = -104f
            )
            
            // 保护底部导航栏不被遮挡
            if (bottomNav != null) {
                createMaskWithHole(bottomNav, container)
            }
            
            // 获取原始的 OnClickListener，以便在拦截后执行原始逻辑
            val originalClickListener = readClickListener(homeTab)
            
            // 拦截点击事件，先执行原始逻辑再进入下一步
            homeTab.setOnClickListener { clickedView ->
                // 执行原始的点击监听器
                originalClickListener?.onClick(clickedView)
                if (currentStep != STEP_DANMAKU_TOGGLE) return@setOnClickListener
                
                // 然后进入下一步
                Handler(Looper.getMainLooper()).postDelayed({
                    nextStep()
                }, 800)
            }
        } else {
            // 如果找不到home tab，延迟重试
            container.removeView(guideView)
            // The guide view was removed just above, so each retry starts from a container holding
            // only the full mask from showStep.
            container.postDelayed({
                if (currentStep == STEP_DANMAKU_TOGGLE) {
                    showDanmakuToggleStep(container)
                }
            }, 1000)
        }
    }
    
    private fun showHomeEnableStep(container: ViewGroup) {
        // Inflated before the lookup but attached only after the button is found, so a retry
        // leaves nothing behind in the container.
        val guideView = LayoutInflater.from(activity).inflate(R.layout.guide_step_home_enable, container, false)
        
        // 查找开启弹幕按钮（在首页，通过launch_barrage_button_fragment ID查找）
        val enableBtn = findViewInAllFragments(R.id.launch_barrage_button_fragment)
        // Retries every 1000 ms while this step is current.
        if (enableBtn == null) {
            container.postDelayed({
                if (currentStep == STEP_HOME_ENABLE) {
                    showHomeEnableStep(container)
                }
            }, 1000)
            return
        }
        
        container.addView(guideView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        
        // 位置调整到开启弹幕按钮上方
        positionGuideViewRelativeToTarget(
            guideView = guideView,
            targetView = enableBtn,
            overlay = container,
            contentOffsetX = -100f,
            contentOffsetY = -238f,
            arrowOffsetX = 0f,
            arrowOffsetY = -95f
        )
        
        // 使用 MaskView 的镂空功能，在enableBtn上方创建镂空区域
        createMaskWithHole(enableBtn, container)
        
        // 获取原始的 OnClickListener，以便在拦截后执行原始逻辑
        val originalClickListener = readClickListener(enableBtn)
        
        // 拦截点击事件，执行引导逻辑（点击开启弹幕，收缩悬浮窗）
        
        enableBtn.setOnClickListener { clickedView ->
            // 执行原始的点击监听器
            originalClickListener?.onClick(clickedView)
            // Past this check the handler waits 2500 ms and sends the collapse broadcast. It waits
            // 800 ms more, sends it again and only then advances, so the next step appears about
            // 3.3 s after the tap.
            if (currentStep != STEP_HOME_ENABLE) return@setOnClickListener
            
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    // 发送收缩悬浮窗的广播
                    val intent1 = android.content.Intent("ACTION_COLLAPSE_FLOATING_SIDEBAR")
                    // setPackage limits the implicit broadcast to receivers in this app's own
                    // package.
                    intent1.setPackage(activity.packageName)
                    activity.sendBroadcast(intent1)
                    android.util.Log.d("GuideOverlay", "已发送收缩悬浮窗广播")
                } catch (e: Exception) {
                    // A send failure is only logged; the second send and the step change are still
                    // scheduled.
                    android.util.Log.e("GuideOverlay", "发送收缩悬浮窗广播失败", e)
                }
                
                // 再次发送一次，确保悬浮窗收缩
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        // 再次发送收缩悬浮窗的广播
                        val intent2 = android.content.Intent("ACTION_COLLAPSE_FLOATING_SIDEBAR")
                        intent2.setPackage(activity.packageName)
                        activity.sendBroadcast(intent2)
                        android.util.Log.d("GuideOverlay", "再次发送收缩悬浮窗广播")
                    } catch (e: Exception) {
                        // Logged only; nextStep below still runs.
                        android.util.Log.e("GuideOverlay", "再次发送收缩悬浮窗广播失败", e)
                    }
                    
                    // 进入下一步
                    nextStep()
                }, 800) // 延迟800毫秒进入下一步
            }, 2500) // 延迟2.5秒后收缩
        }
    }
    
    private fun showSideMenuStep(container: ViewGroup) {
        // 首先关闭侧边栏，确保状态正确
        val drawerLayout = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        // Closed first so the drawer starts shut and the tap below is what opens it. A missing
        // DrawerLayout skips both the close and the later open.
        drawerLayout?.closeDrawer(GravityCompat.START)
        
        // 首先创建引导内容视图（文字和箭头）
        val guideView = LayoutInflater.from(activity).inflate(R.layout.guide_step_side_menu, container, false)
        container.addView(guideView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        
        val density = activity.resources.displayMetrics.density
        
        // 箭头高度64dp，箭头位置是高度的1/4，所以计算箭头中心位置
        val arrowHeight = 64f * density
        val screenHeight = activity.resources.displayMetrics.heightPixels
        // Worked example at density 3 on a 2400 px screen: arrowHeight is 192 px and the top is
        // 600 - 96 = 504. The arrow is therefore centred a quarter of the way down.
        val arrowTopPosition = screenHeight / 4f - (arrowHeight / 2f) // 箭头上边界位置（屏幕高度1/4 - 箭头高度/2）
        
        // 创建左侧的高亮区域（用于镂空，宽度14dp）
        val sideMenuView = View(activity)
        // A 14 dp strip at the left edge, 42 px at density 3, as tall as the arrow. It is an empty
        // View that serves as the positioning target, the hole and the tap area.
        val highlightWidth = (14f * density).toInt()
        val highlightHeight = arrowHeight.toInt() // 高度等于箭头高度
        val sideMenuParams = FrameLayout.LayoutParams(
            highlightWidth,
            highlightHeight
        )
        sideMenuParams.leftMargin = 0
        sideMenuParams.topMargin = arrowTopPosition.toInt()
        sideMenuView.layoutParams = sideMenuParams
        // Added after the guide layout, so the strip sits above it and gets taps in its area
        // first. The hole is cut in a post so the strip is laid out first; before layout its size
        // is 0 and createMaskWithHole would cut an empty hole.
        container.addView(sideMenuView)
        
        // 在左侧箭头旁显示教学文案
        positionGuideViewRelativeToTarget(
            guideView = guideView,
            targetView = sideMenuView,
            overlay = container,
            contentOffsetX = 71f,
            contentOffsetY = -35f,
            arrowOffsetX = 7f,      // 使箭头贴在边缘
            arrowOffsetY = 0f       // 箭头纵向偏移（据边缘距离）
        )
        
        // 使用 MaskView 的镂空功能，在侧边栏高亮区域创建镂空
        sideMenuView.post { if (currentStep == STEP_SIDE_MENU) createMaskWithHole(sideMenuView, container) }
        
        // 点击侧边栏箭头后，等待侧边栏展开，然后进入下一步
        sideMenuView.setOnClickListener {
            // 先展开侧边栏
            drawerLayout?.openDrawer(GravityCompat.START)
            
            // 发送展开悬浮窗广播
            try {
                // Sent together with opening the drawer. A send failure is logged, and the step
                // still advances after 600 ms.
                val intent = android.content.Intent("ACTION_EXPAND_FLOATING_SIDEBAR")
                intent.setPackage(activity.packageName)
                activity.sendBroadcast(intent)
            } catch (e: Exception) {
                android.util.Log.e("GuideOverlay", "发送展开悬浮窗广播失败", e)
            }
            
            // 等待侧边栏展开动画完成后，进入下一步
            Handler(Looper.getMainLooper()).postDelayed({
                // 600 ms lets the drawer open before step 9 is built over it.
                nextStep()
            }, 600)
        }
        
        // 点击操作按钮，发送展开悬浮窗广播，进入下一步
        guideView.findViewById<TextView>(R.id.btn_guide_action)?.setOnClickListener {
            // 发送展开悬浮窗广播
            try {
                // The action button does the same as tapping the strip, except that it leaves the
                // drawer shut.
                val intent = android.content.Intent("ACTION_EXPAND_FLOATING_SIDEBAR")
                intent.setPackage(activity.packageName)
                activity.sendBroadcast(intent)
                android.util.Log.d("GuideOverlay", "已发送展开悬浮窗广播")
            } catch (e: Exception) {
                android.util.Log.e("GuideOverlay", "发送展开悬浮窗广播失败", e)
            }
            
            // 延迟后进入下一步
            Handler(Looper.getMainLooper()).postDelayed({
                nextStep()
            }, 600)
        }
    }
    
    private fun showFloatingDragStep(container: ViewGroup) {
        // 创建容器视图，内容视图作为它的子视图
        val guideView = LayoutInflater.from(activity).inflate(R.layout.guide_step_floating_drag, container, false)
        container.addView(guideView, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
        
        // 创建高亮区域（用于镂空和定位，宽度200dp，高度300dp）
        val density = activity.resources.displayMetrics.density
        val screenHeight = activity.resources.displayMetrics.heightPixels
        val highlightWidth = (200f * density).toInt() // 宽度200dp
        val highlightHeight = (300f * density).toInt() // 高度300dp
        val highlightView = View(activity)
        val highlightParams = FrameLayout.LayoutParams(highlightWidth, highlightHeight)
        highlightParams.leftMargin = 0
        // 调整位置：屏幕高度1/4处，再向上移动半个高度
        highlightParams.topMargin = (screenHeight / 4f - highlightHeight / 2f).toInt()
        highlightView.layoutParams = highlightParams
        // An empty View that is only a positioning target and a hole; its hole also waits for a
        // post so the view has its size. The 180 dp actionButtonOffsetX below only applies when
        // the layout has no guide_content_container.
        container.addView(highlightView)
        
        // 在高亮区域下方显示教学文案
        positionGuideViewRelativeToTarget(
            guideView = guideView,
            targetView = highlightView,
            overlay = container,
            contentOffsetX = -50f,
            contentOffsetY = 140f,
            arrowOffsetX = 30f,
            arrowOffsetY = 80f,
            actionButtonOffsetX = 180f
        )
        
        // 使用 MaskView 的镂空功能，在高亮区域创建镂空
        highlightView.post { if (currentStep == STEP_FLOATING_DRAG) createMaskWithHole(highlightView, container) }
        
        // 点击操作按钮，完成引导
        guideView.findViewById<TextView>(R.id.btn_guide_action)?.setOnClickListener {
            // Ends the guide directly instead of through nextStep. On step 9 both lead to
            // completeGuide.
            completeGuide()
        }
    }
    
    // ========== 辅助方法 ==========
    
    /**
     * 显示气泡（全屏遮罩上）
     * 注意：这个方法用于在全屏遮罩上显示气泡，如果需要相对于目标View的显示，使用 positionGuideViewRelativeToTarget
     */
    private fun showBubbleForView(
        container: ViewGroup,
        targetView: View,
        text: String,
        gravityFlags: Int
    ) {
        val bubble = createBubble(text)
        // Delegates to the overload below, using a bubble from createBubble with its action button
        // hidden.
        showBubbleForView(container, targetView, bubble, gravityFlags)
    }
    
    /**
     * 显示气泡（全屏遮罩上，使用自定义气泡）
     */
    private fun showBubbleForView(
        container: ViewGroup,
        targetView: View,
        bubble: View,
        gravityFlags: Int
    ) {
        // 等待布局完成
        targetView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed on its first call, so the bubble is added once, after the target has a
                // size and position.
                targetView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                
                val location = IntArray(2)
                targetView.getLocationOnScreen(location)
                val containerLocation = IntArray(2)
                container.getLocationOnScreen(containerLocation)
                
                // The target position is converted to container coordinates by subtracting the two
                // screen locations.
                val targetX = location[0] - containerLocation[0]
                val targetY = location[1] - containerLocation[1]
                val targetWidth = targetView.width
                val targetHeight = targetView.height
                
                // Gravity flags are tested in the order TOP, BOTTOM, START, END, and a value with
                // several flags set uses the first match. Offsets are fixed pixels: TOP puts the
                // bubble's top 200 px above the target's top, with its left edge at the target's
                // horizontal centre.
                val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
                
                // 根据gravity设置位置
                when {
                    (gravityFlags and Gravity.TOP) != 0 -> {
                        // 显示在上方
                        params.topMargin = targetY - 200
                        params.leftMargin = targetX + targetWidth / 2
                        params.gravity = Gravity.START or Gravity.TOP
                    }
                    (gravityFlags and Gravity.BOTTOM) != 0 -> {
                        // 显示在下方
                        params.topMargin = targetY + targetHeight + 20
                        params.leftMargin = targetX + targetWidth / 2
                        params.gravity = Gravity.START or Gravity.TOP
                    }
                    (gravityFlags and Gravity.START) != 0 -> {
                        // 显示在左侧
                        params.topMargin = targetY + targetHeight / 2
                        params.leftMargin = targetX - 300
                        params.gravity = Gravity.START or Gravity.TOP
                    }
                    (gravityFlags and Gravity.END) != 0 -> {
                        // 显示在右侧
                        params.topMargin = targetY + targetHeight / 2
                        params.leftMargin = targetX + targetWidth + 20
                        params.gravity = Gravity.START or Gravity.TOP
                    }
                    else -> {
                        // 默认显示在上方
                        params.topMargin = targetY - 200
                        params.leftMargin = targetX + targetWidth / 2
                        params.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                    }
                }
                
                container.addView(bubble, params)
            }
        })
    }
    
    /**
     * 显示高亮（全屏遮罩上）
     */
    private fun highlightView(targetView: View, container: ViewGroup) {
        val location = IntArray(2)
        targetView.getLocationOnScreen(location)
        val containerLocation = IntArray(2)
        container.getLocationOnScreen(containerLocation)
        
        // A view drawn with guide_highlight at 30 % alpha, sized and placed over the target in
        // container coordinates. Sizes are read immediately, so a target not yet laid out gives a
        // 0 × 0 view.
        val highlight = View(activity)
        highlight.background = activity.getDrawable(R.drawable.guide_highlight)
        highlight.alpha = 0.3f
        
        val params = FrameLayout.LayoutParams(
            targetView.width,
            targetView.height
        )
        params.leftMargin = location[0] - containerLocation[0]
        params.topMargin = location[1] - containerLocation[1]
        
        container.addView(highlight, params)
        highlightView = highlight
    }
    
    /**
     * 创建带镂空的遮罩
     * @param targetView 目标视图（镂空区域）
     * @param container 遮罩容器（全屏的ViewGroup）
     */
    private fun createMaskWithHole(targetView: View, container: ViewGroup) {
        // 移除已有的遮罩视图，确保只保留一个遮罩
        val existingMasks = (0 until container.childCount)
            .map { index -> container.getChildAt(index) }
            .filterIsInstance<MaskView>()
        // Removes every MaskView child, not only the one in maskView, so a mask added by showStep
        // or an earlier call is replaced and one mask remains.
        existingMasks.forEach { container.removeView(it) }
        maskView = null
        
        // 创建新的遮罩视图
        maskView = MaskView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        
        // 将遮罩视图作为第一个子视图添加（在最底层）
        container.addView(maskView, 0)
        
        // 设置镂空区域
        val location = IntArray(2)
        // Locations are read now, not after a layout pass, so the target must already be laid out.
        // The side menu and floating steps wait for a post for that reason.
        targetView.getLocationOnScreen(location)
        val overlayLocation = IntArray(2)
        container.getLocationOnScreen(overlayLocation)
        
        // 计算镂空区域（相对于容器的坐标）
        val holeLeft = (location[0] - overlayLocation[0]).toFloat()
        // Example: a target at screen (0, 2220) sized 1080 × 180, with the container at screen (0,
        // 72), gives a hole from (0, 2148) to (1080, 2328).
        val holeTop = (location[1] - overlayLocation[1]).toFloat()
        val holeRight = holeLeft + targetView.width.toFloat()
        val holeBottom = holeTop + targetView.height.toFloat()
        
        maskView?.setHole(holeLeft, holeTop, holeRight, holeBottom)
    }
    
    /**
     * 创建带多个镂空的遮罩
     */
    private fun createMaskWithMultipleHoles(targetViews: List<View>, container: ViewGroup) {
        // 清除旧的遮罩
        maskView?.let { container.removeView(it) }
        
        // 创建新的遮罩
        maskView = MaskView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // Added at index 0 so it stays under the guide views. Before it, only the mask referenced
        // by maskView was removed.
        container.addView(maskView, 0)
        
        // 设置多个镂空区域
        val containerLocation = IntArray(2)
        container.getLocationOnScreen(containerLocation)
        
        // One rectangle per target view, in container coordinates and list order, with positions
        // read at call time.
        val holes = targetViews.mapNotNull { targetView ->
            val location = IntArray(2)
            targetView.getLocationOnScreen(location)
            val left = (location[0] - containerLocation[0]).toFloat()
            val top = (location[1] - containerLocation[1]).toFloat()
            val right = left + targetView.width.toFloat()
            val bottom = top + targetView.height.toFloat()
            RectF(left, top, right, bottom)
        }
        
        maskView?.setHoles(holes)
    }
    
    /**
     * 创建气泡
     */
    private fun createBubble(text: String, showAction: Boolean = false, actionText: String = "好的"): View {
        // Inflated with a null root, so the XML root's layout params are dropped and whoever adds
        // the bubble supplies them.
        val bubble = LayoutInflater.from(activity).inflate(R.layout.guide_bubble, null)
        bubble.findViewById<TextView>(R.id.tv_guide_text).text = text
        val actionBtn = bubble.findViewById<TextView>(R.id.btn_guide_action)
        if (showAction) {
            actionBtn.visibility = View.VISIBLE
            actionBtn.text = actionText
        } else {
            actionBtn.visibility = View.GONE
        }
        return bubble
    }
    
    /**
     * 根据资源名称查找View
     */
    private fun findViewByResourceName(activity: Activity, resourceName: String): View? {
        // getIdentifier returns 0 when no id of that name exists in this package; that case gives
        // null without a lookup.
        val resourceId = activity.resources.getIdentifier(resourceName, "id", activity.packageName)
        return if (resourceId != 0) {
            activity.findViewById(resourceId)
        } else {
            null
        }
    }
    
    /**
     * 在所有Fragment中查找指定ID的View
     */
    private fun findViewInAllFragments(viewId: Int): View? {
        // Search order: each fragment's root view, then each child of R.id.fragment_container,
        // then the whole activity. The first two stages accept a view only if its own visibility
        // is VISIBLE, without checking ancestors. The last stage returns whatever findViewById
        // finds, visible or not, or null.
        if (activity is androidx.fragment.app.FragmentActivity) {
            // 遍历所有Fragment查找（只查找可见的视图）
            val fragmentManager = activity.supportFragmentManager
            // Lists the fragments added to the activity's own manager. Views of nested fragments
            // are still found when they sit inside a listed fragment's view.
            val fragments = fragmentManager.fragments
            
            for (fragment in fragments) {
                // Fragments whose view is null, before their view is created or after it is
                // destroyed, are skipped.
                fragment.view?.let { fragmentView ->
                    val foundView = fragmentView.findViewById<View>(viewId)
                    if (foundView != null && foundView.visibility == View.VISIBLE) {
                        return foundView
                    }
                }
            }
            
            // 也检查Fragment容器中的子视图
            val activityContainer = activity.findViewById<ViewGroup>(R.id.fragment_container)
            if (activityContainer != null) {
                for (i in 0 until activityContainer.childCount) {
                    val child = activityContainer.getChildAt(i)
                    val foundView = child.findViewById<View>(viewId)
                    if (foundView != null && foundView.visibility == View.VISIBLE) {
                        return foundView
                    }
                }
            }
        }
        
        // 回退到普通查找
        return activity.findViewById(viewId)
    }
    
    /**
     * 查找使用按钮
     */
    private fun findUseButton(): View? {
        return findViewInAllFragments(R.id.btn_use)
    }
    
    /**
     * 查找弹幕开关按钮
     */
    private fun findDanmakuToggle(): View? {
        // 尝试在所有Fragment中查找
        return findViewInAllFragments(R.id.iv_danmaku_enabled)
    }
    
    /**
     * 统一的方法：定位引导视图到目标视图的相对位置
     * 这是一个通用的方法，所有步骤都应该使用它来定位引导内容
     * 
     * @param guideView 引导内容视图
     * @param targetView 目标视图
     * @param overlay 遮罩容器
     * @param contentOffsetX 引导内容相对于目标视图中心的横向偏移（dp单位，正数向右，负数向左）
     * @param contentOffsetY 引导内容相对于目标视图中心的纵向偏移（dp单位，正数向下，负数向上）
     * @param arrowOffsetX 箭头相对于目标视图中心的横向偏移（dp单位，正数向右，负数向左）
     * @param arrowOffsetY 箭头相对于目标视图中心的纵向偏移（dp单位，正数向下，负数向上）
     * @param actionButtonOffsetX 操作按钮相对于目标视图中心的横向偏移（dp单位，用于微调按钮位置，与contentOffsetX配合使用）
     */
    private fun positionGuideViewRelativeToTarget(
        guideView: View,
        targetView: View?,
        overlay: ViewGroup,
        contentOffsetX: Float = 0f,
        contentOffsetY: Float = 0f,
        arrowOffsetX: Float = 0f,
        arrowOffsetY: Float = 0f,
        actionButtonOffsetX: Float = 0f
    ) {
        // A null target leaves the guide layout at its inflated positions.
        if (targetView == null) return
        
        // 等待布局完成
        targetView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Runs once at the next global layout after registration, then unregisters, so
                // later layouts do not move the views again.
                targetView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                
                val density = activity.resources.displayMetrics.density
                val location = IntArray(2)
                targetView.getLocationOnScreen(location)
                val overlayLocation = IntArray(2)
                overlay.getLocationOnScreen(overlayLocation)
                
                // The centre is in overlay pixels, while every offset parameter is in dp and is
                // multiplied by density below.
                val targetX = location[0] - overlayLocation[0]
                val targetY = location[1] - overlayLocation[1]
                val targetWidth = targetView.width
                val targetHeight = targetView.height
                
                // 计算目标视图的中心位置
                val targetCenterX = targetX + targetWidth / 2f
                val targetCenterY = targetY + targetHeight / 2f
                
                // 调整引导内容位置
                val contentContainer = guideView.findViewById<ViewGroup>(R.id.guide_content_container)
                // When a guide_content_container exists, only it and the arrow move. The image,
                // text background and action button are left alone, to move with the container if
                // they are inside it.
                if (contentContainer != null) {
                    // If the child's params are not FrameLayout params, new WRAP_CONTENT params
                    // replace them.
                    val params = contentContainer.layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                    // Example at density 2, with the target centred at (360, 1850) and offsets
                    // (-160, -250): the margins become (360 - 320, 1850 - 500) = (40, 1350). The
                    // content's top-left corner lands there, not its centre.
                    params.leftMargin = (targetCenterX + contentOffsetX * density).toInt()
                    params.topMargin = (targetCenterY + contentOffsetY * density).toInt()
                    contentContainer.layoutParams = params
                }
                
                // 如果没有容器，直接调整内容视图
                val contentImageView = guideView.findViewById<ImageView>(R.id.iv_guide_character_image)
                // Without a container, the character image and the text background are both moved
                // to the same top-left point.
                if (contentImageView != null && contentContainer == null) {
                    val params = contentImageView.layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                    params.leftMargin = (targetCenterX + contentOffsetX * density).toInt()
                    params.topMargin = (targetCenterY + contentOffsetY * density).toInt()
                    contentImageView.layoutParams = params
                }
                
                val textBg = guideView.findViewById<ImageView>(R.id.iv_guide_text_background)
                if (textBg != null && contentContainer == null) {
                    val params = textBg.layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                    params.leftMargin = (targetCenterX + contentOffsetX * density).toInt()
                    params.topMargin = (targetCenterY + contentOffsetY * density).toInt()
                    textBg.layoutParams = params
                }
                
                // 调整箭头位置（箭头相对于目标视图中心，不跟随引导内容）
                val arrowView = guideView.findViewById<View>(R.id.guide_arrow_line)
                // The arrow uses its own offsets from the target centre and ignores the content
                // offsets, so the two are tuned separately.
                if (arrowView != null) {
                    val params = arrowView.layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                    params.leftMargin = (targetCenterX + arrowOffsetX * density).toInt()
                    params.topMargin = (targetCenterY + arrowOffsetY * density).toInt()
                    arrowView.layoutParams = params
                }
                
                // 调整操作按钮位置（如果存在且不在容器中，相对于目标视图中心）
                val actionButton = guideView.findViewById<TextView>(R.id.btn_guide_action)
                // 只有当按钮不在容器中时才单独调整（如果在容器中，会跟随容器移动）
                if (actionButton != null && contentContainer == null) {
                    val buttonParams = actionButton.layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                    // 按钮放在文本框下方，横向偏移与文本框一致，纵向在文本框下方
                    val textBg = guideView.findViewById<ImageView>(R.id.iv_guide_text_background)
                    // The button goes 16 dp below the text background, using the margins set just
                    // above and the background's height from its last layout. actionButtonOffsetX
                    // shifts it right from the background's left edge.
                    if (textBg != null) {
                        // 按钮放在文本框下方
                        val textBgParams = textBg.layoutParams as? FrameLayout.LayoutParams
                        buttonParams.leftMargin = (textBgParams?.leftMargin ?: 0) + (actionButtonOffsetX * density).toInt()
                        buttonParams.topMargin = (textBgParams?.topMargin ?: 0) + textBg.height + (16 * density).toInt()
                    } else {
                        // Without a text background, the button sits 84 dp below the content
                        // position, shifted by actionButtonOffsetX. At density 2 a content top of
                        // 1350 gives a button top of 1350 + 168 = 1518.
                        buttonParams.leftMargin = (targetCenterX + contentOffsetX * density).toInt() + (actionButtonOffsetX * density).toInt()
                        buttonParams.topMargin = (targetCenterY + contentOffsetY * density + 84 * density).toInt()
                    }
                    actionButton.layoutParams = buttonParams
                }
            }
        })
    }
    
    /**
     * Reads the click listener the view already holds from View's private fields "mListenerInfo"
     * and "mOnClickListener", because the guide's setOnClickListener replaces it. If either field
     * cannot be read, the exception is logged and null is returned, so the click only advances
     * the guide.
     */
    private fun readClickListener(view: View): View.OnClickListener? {
        return try {
            // 通过反射获取原始的 OnClickListener
            val field = View::class.java.getDeclaredField("mListenerInfo")
            field.isAccessible = true
            // When mListenerInfo is null, null is returned directly and nothing is logged.
            val listenerInfo = field.get(view) ?: return null
            val onClickListenerField = listenerInfo.javaClass.getDeclaredField("mOnClickListener")
            onClickListenerField.isAccessible = true
            // The safe cast yields null instead of throwing if the field holds no OnClickListener.
            onClickListenerField.get(listenerInfo) as? View.OnClickListener
        } catch (e: Exception) {
            android.util.Log.d("GuideOverlay", "无法获取原始监听器: ${e.message}")
            null
        }
    }

    /**
     * Step numbers in guide order; nextStep moves from each to the next. GuideManager stores these
     * values, so renumbering changes where a saved guide resumes.
     */
    companion object {
        const val STEP_WELCOME = 0
        const val STEP_CHARACTER_PLAZA_TAB = 1
        const val STEP_ADD_CHARACTER = 2
        const val STEP_CHARACTER_MANAGE = 3
        const val STEP_DANMAKU_SETTINGS_TAB = 4
        const val STEP_DANMAKU_SETTINGS = 5
        const val STEP_DANMAKU_TOGGLE = 6
        const val STEP_HOME_ENABLE = 7
        const val STEP_SIDE_MENU = 8
        const val STEP_FLOATING_DRAG = 9
        /**
         * Count of steps, one more than the last index. nextStep finishes the guide at TOTAL_STEPS
         * - 1.
         */
        const val TOTAL_STEPS = 10
    }
}
