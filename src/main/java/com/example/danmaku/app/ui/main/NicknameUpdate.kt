package com.example.danmaku.app.ui.main

import android.app.Dialog
import android.widget.TextView

import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.UserInfoRepositorySingleton
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.utils.FixedToast

private suspend fun PersonalCenterActivity.updateNickname(newName: String, dialog: Dialog) {
    // Creates the repository on first use and stores it for later calls.
    val repo = userInfoRepository ?: run {
        val newRepo = UserInfoRepositorySingleton.getInstance(applicationContext)
        userInfoRepository = newRepo
        newRepo
    }

    // Icon URL and introduction are sent unchanged, so only the nickname differs.
    val result = repo.updateUserInfo(
        newName,
        currentIconUrl,
        currentIntroduce
    )

    when (result) {
        is Result.Success -> {
            findViewById<TextView>(R.id.tv_nickname).text = newName
            FixedToast.showShort(this, "昵称已更新")
            // The dialog closes only on success; on error it stays open.
            dialog.dismiss()
        }
        is Result.Error -> {
            FixedToast.showShort(this, result.exception.message ?: "昵称更新失败")
        }
    }
}
