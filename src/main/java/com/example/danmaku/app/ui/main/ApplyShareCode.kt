package com.example.danmaku.app.ui.main

import android.content.Intent

import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.ui.danmaku.GiftBoxCloneActivity
import com.example.danmaku.app.utils.FixedToast

suspend fun PersonalCenterActivity.applyShareCode(code: String) {
    // Reuses the activity's repository when set; otherwise takes the singleton and stores it on
    // the activity so later calls skip the lookup.
    val repo = userInfoRepository ?: run {
        UserInfoRepositorySingleton.getInstance(applicationContext).also { userInfoRepository = it }
    }
    val resp = repo.getAiCloneByShareCode(code)
    val data = resp?.data
    if (data != null) {
        val cloneName = data.cloneName ?: "来自分享的分身"
        val intro = data.intro ?: ""
        val avatarPath = data.cloneAvatar

        // 若该分享码对应的角色名称已不在自定义角色中，清除其加载记录（按分享码粒度判断）
        val codeToUse = data.shareCode ?: code
        val previousName = com.example.danmaku.app.utils.ClonePreferences.getSharedCloneRoleName(this@applyShareCode, codeToUse)
        // A stale record whose role name is gone from the custom names is cleared first, so the
        // loaded check below treats the code as new and re-adds it.
        if (previousName != null) {
            val visible = com.example.danmaku.app.utils.RolePromptManager.getCustomNames(this@applyShareCode).contains(previousName)
            if (!visible) {
                // 清除该分享码的已加载标记，视为可重新添加
                com.example.danmaku.app.utils.ClonePreferences.clearSharedCloneByShareCode(this@applyShareCode, codeToUse)
            }
        }

        // 检查该分享码是否已经加载过（与旧名称无关）
        val alreadyLoadedByCode = com.example.danmaku.app.utils.ClonePreferences.getSharedCloneRoleName(this@applyShareCode, codeToUse) != null

        // 检查简介是否发生变化
        val oldIntro = com.example.danmaku.app.utils.ClonePreferences.getSharedCloneIntro(this@applyShareCode, codeToUse)?.trim().orEmpty()
        val newIntro = intro.trim()

        // 如果已经加载过且简介没有变化，提示更新无变化
        if (alreadyLoadedByCode && oldIntro == newIntro) {
            FixedToast.showShort(this@applyShareCode, "您已添加过该分身，暂无更新")
            return
        }

        // 记录为已加载
        com.example.danmaku.app.utils.ClonePreferences.saveLoadedByShareCode(this@applyShareCode, codeToUse, cloneName)
        // 将分身添加为分享分身角色，并绑定来源分享码
        com.example.danmaku.app.utils.ClonePreferences.addSharedCloneToRole(
            this@applyShareCode,
            cloneName,
            if (intro.isBlank()) "通过分享码添加的AI分身" else intro,
            avatarPath,
            data.sex,
            codeToUse
        )

        val intent = Intent(this@applyShareCode, GiftBoxCloneActivity::class.java).apply {
            putExtra("clone_name", cloneName)
            // Uses the same fallback text as the saved role, so the screen shows what was stored.
            putExtra("clone_intro", if (intro.isBlank()) "通过分享码添加的AI分身" else intro)
            putExtra("clone_avatar_url", avatarPath)
            putExtra("share_code", codeToUse)
        }
        startActivity(intent)
    } else {
        FixedToast.showShort(this@applyShareCode, "分享码无效")
    }
}
