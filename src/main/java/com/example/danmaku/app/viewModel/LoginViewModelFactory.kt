package com.example.danmaku.app.viewModel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.danmaku.app.data.Repository.LoginRepository
import com.example.danmaku.app.data.Repository.UserInfoRepository

class LoginViewModelFactory(private val userInfoRepository: UserInfoRepository) :
    ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
            return LoginViewModel(LoginRepository(userInfoRepository)) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
