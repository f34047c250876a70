/*
 * Builds UserViewModel instances around a given UserInfoRepository, because the default
 * ViewModelProvider cannot supply constructor arguments. Any other requested class throws
 * IllegalArgumentException.
 */
package com.example.danmaku.app.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.danmaku.app.data.Repository.UserInfoRepository

class UserViewModelFactory( private val userInfoRepository: UserInfoRepository) :
    ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(UserViewModel::class.java)) {
            // The unchecked cast holds because the check above accepts only classes that a
            // UserViewModel can be assigned to.
            return UserViewModel( userInfoRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
