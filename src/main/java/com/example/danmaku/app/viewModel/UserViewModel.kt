/*
 * Exposes the repository's current user as LiveData and passes logout and account deletion
 * straight to UserInfoRepository, returning its Result. Both are suspend functions, so callers
 * must run them from a coroutine.
 */
package com.example.danmaku.app.viewModel

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.example.danmaku.app.data.Repository.UserInfoRepository
import com.example.danmaku.app.data.model.LoggedInUser
import com.example.danmaku.app.data.model.Result

class UserViewModel(private val userInfoRepository: UserInfoRepository) : ViewModel() {


    val currentUser: LiveData<LoggedInUser?> = userInfoRepository.currentUser

    suspend fun logout() : Result<Boolean>{
        return userInfoRepository.logout()
    }

    suspend fun deleteUser() : Result<Boolean>{
        return userInfoRepository.deleteUser()
    }
}
