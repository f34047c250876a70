/*
 * Holds the login screen's state and turns calls to LoginRepository into LiveData that the UI
 * observes. Each public action starts a coroutine in viewModelScope, awaits the repository, and
 * writes the outcome to one or more private MutableLiveData fields exposed as read-only LiveData.
 * Account, auto, phone, WeChat, QQ and bind-phone logins all publish to the shared loginResult.
 * WeChat and QQ may instead ask for a phone binding through needBindPhoneWechat or
 * needBindPhoneQQ, which the UI answers with the matching bind call and then clears. Phone login
 * and setPassword also update currentUserInfo and needSetPassword so the UI can prompt for a
 * password.
 */
package com.example.danmaku.app.viewModel

import android.util.Log
import android.util.Patterns
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.danmaku.R
import com.example.danmaku.app.data.Repository.LoginRepository
import com.example.danmaku.app.data.database.UserInfo
import com.example.danmaku.app.data.model.QQLoginResult
import com.example.danmaku.app.data.model.Result
import com.example.danmaku.app.data.model.WeChatLoginResult
import com.example.danmaku.app.ui.login.LoggedInUserView
import com.example.danmaku.app.ui.login.LoginFormState
import com.example.danmaku.app.ui.login.LoginResult
import kotlinx.coroutines.launch

/**
 * The repository is the only data source; the view model holds no user data of its own beyond what
 * it last published to these LiveData fields.
 */
class LoginViewModel(private val loginRepository: LoginRepository) : ViewModel() {

    private val _loginForm = MutableLiveData<LoginFormState>()
    val loginFormState: LiveData<LoginFormState> = _loginForm

    private val _loginResult = MutableLiveData<LoginResult>()
    val loginResult: LiveData<LoginResult> = _loginResult
    private val _sendVerificationResult = MutableLiveData<Boolean>()
    val sendVerificationResult: LiveData<Boolean> = _sendVerificationResult

    /**
     * Starts as false, so login passes false to the repository until setAutoLogin changes it.
     */
    private val _autoLoginStatus= MutableLiveData<Boolean>(false)
    val autoLoginStatus: LiveData<Boolean> = _autoLoginStatus

    private val _setPasswordResult = MutableLiveData<Result<Boolean>>()
    val setPasswordResult: LiveData<Result<Boolean>> = _setPasswordResult

    private val _needSetPassword = MutableLiveData<Boolean>()
    val needSetPassword: LiveData<Boolean> = _needSetPassword

    private val _currentUserInfo = MutableLiveData<UserInfo>()
    val currentUserInfo: LiveData<UserInfo> = _currentUserInfo

    // 微信登录需要绑定手机号时的状态
    // Triple(code, appId, token)
    private val _needBindPhoneWechat = MutableLiveData<Triple<String, String, String>?>(null)
    /**
     * Null means no WeChat binding is pending; it stays set after a NeedBindPhone result until
     * clearNeedBindPhoneWechat is called.
     */
    val needBindPhoneWechat: LiveData<Triple<String, String, String>?> = _needBindPhoneWechat

    // QQ登录需要绑定手机号时的状态
    // String: token
    private val _needBindPhoneQQ = MutableLiveData<String?>(null)
    val needBindPhoneQQ: LiveData<String?> = _needBindPhoneQQ

    /**
     * Reads the current auto-login flag and forwards it with the credentials; any result other
     * than Result.Success, including a missing one, is reported with the single
     * account-or-password error string.
     */
    fun login(username: String, password: String) {
        viewModelScope.launch {
            Log.d("LoginViewModel",_autoLoginStatus.value.toString())
            // If the flag were null, let would skip the repository call, leaving result null, so
            // the failure branch would run.
            val result = _autoLoginStatus.value?.let { loginRepository.login(username, password, it) }
            if (result is Result.Success) {
                Log.d("LoginViewModel", "登录成功")  
                _loginResult.value =
                    LoginResult(success = LoggedInUserView(displayName = result.data.displayName,userId = result.data.userId))
                // 登录成功后重置需要设置密码的标志
                _needSetPassword.value = false
            } else {
                Log.d("LoginViewModel", "登录失败")  
                _loginResult.value = LoginResult(
                    error = R.string.login_error_account_or_password,
                ) 
            }

        }
    }

    /**
     * Unlike login, every failure here maps to the generic login_failed string and carries no
     * message from the exception.
     */
    fun autoLogin() {
        viewModelScope.launch {
            val result = loginRepository.autoLogin()
            if (result is Result.Success) {
                _loginResult.value =
                    LoginResult(success = LoggedInUserView(displayName = result.data.displayName, userId = result.data.userId))
                // 自动登录成功后也重置需要设置密码的标志
                _needSetPassword.value = false
            } else _loginResult.value = LoginResult(
                error = R.string.login_failed,
            )
        }
    }

    // 计算登陆状态
    fun loginDataChanged(username: String, password: String) {
        // Checks run in a fixed order and only the first failure is published; for example
        // username "a@b" with a blank password yields the empty-password error, not an
        // invalid-username error.
        if (username.isBlank()) {
            _loginForm.value = LoginFormState(usernameError = R.string.login_error_username_empty)
        } else if (password.isBlank()) {
            _loginForm.value = LoginFormState(passwordError = R.string.login_error_password_empty)
        } else if (!isUserNameValid(username)) {
            _loginForm.value = LoginFormState(usernameError = R.string.invalid_username)
        } else if (!isPasswordValid(password)) {
            _loginForm.value = LoginFormState(passwordError = R.string.invalid_password)
        } else {
            _loginForm.value = LoginFormState(isDataValid = true)
        }
    }

    // 判断 username 的合法性
    private fun isUserNameValid(username: String): Boolean {
        // Only input containing '@' is checked against the email pattern, so "alice" passes while
        // "alice@" fails.
        return if (username.contains('@')) {
            Patterns.EMAIL_ADDRESS.matcher(username).matches()
        } else {
            username.isNotBlank()
        }
    }

    // 判断 password 合法性
    private fun isPasswordValid(password: String): Boolean {
        // Any non-blank password passes; blank was already rejected by loginDataChanged, so this
        // branch never fails from there.
        return  password.isNotBlank()
    }

    // 登陆注册
    fun loginRegister(phone: String, verification: String) {
        // Success is published before the password check runs, so observers see loginResult first
        // and needSetPassword later in the same coroutine.
        viewModelScope.launch {
            Log.d("LoginViewModel", "开始手机号登录注册流程")
            Log.d("LoginViewModel", "手机号: $phone")
            val result = loginRepository.loginRegister(phone, verification)
            if (result is Result.Success) {
                Log.d("LoginViewModel", "手机号登录注册成功")
                Log.d("LoginViewModel", "用户ID: ${result.data.userId}")
                Log.d("LoginViewModel", "显示名称: ${result.data.displayName}")
                _loginResult.value =
                    LoginResult(
                        success = LoggedInUserView(
                            displayName = result.data.displayName,
                            userId = result.data.userId
                        )
                    )
                // 检查是否需要设置密码
                Log.d("LoginViewModel", "开始检查是否需要设置密码")
                // Suspends this coroutine until user info is fetched or rebuilt; failures there
                // are only logged and do not undo the successful login.
                getUserInfoForPasswordCheck()
            } else {
                // Treats any non-Success result as Result.Error to read its exception message for
                // the UI.
                val errorMsg = (result as Result.Error).exception.message
                Log.e("LoginViewModel", "手机号登录注册失败: $errorMsg")
                _loginResult.value = LoginResult(
                    error = R.string.login_failed,
                    errorMessage = errorMsg
                )
            }
        }
    }

    // 微信登录
    fun wechatLogin(code: String) {
        // Three outcomes: success publishes loginResult, NeedBindPhone publishes only the binding
        // request, and Error or a thrown exception publishes login_failed.
        viewModelScope.launch {
            Log.d("LoginViewModel", "开始微信登录流程")
            try {
                val result = loginRepository.wechatLogin(code)
                when (result) {
                    is WeChatLoginResult.Success -> {
                        _loginResult.value =
                            LoginResult(
                                success = LoggedInUserView(
                                    displayName = result.user.displayName,
                                    userId = result.user.userId
                                )
                            )
                        // 登录成功后重置需要设置密码的标志
                        _needSetPassword.value = false
                    }
                    is WeChatLoginResult.NeedBindPhone -> {
                        // Stores the values in the order code, appId, token; the UI passes the
                        // token to wechatBindPhone.
                        _needBindPhoneWechat.value = Triple(result.code, result.appId, result.token)
                    }
                    is WeChatLoginResult.Error -> {
                        _loginResult.value = LoginResult(
                            error = R.string.login_failed,
                            errorMessage = result.exception.message
                        )
                    }
                }
            } catch (e: Exception) {
                // Exceptions from the repository end here with no message, unlike
                // WeChatLoginResult.Error, which forwards its exception message.
                Log.e("LoginViewModel", "微信登录异常", e)
                _loginResult.value = LoginResult(
                    error = R.string.login_failed
                )
            }
        }
    }

    // 微信绑定手机号
    fun wechatBindPhone(token: String, phoneNumber: String, code: String) {
        // Uses the same repository bind call as qqBindPhone; success clears needSetPassword
        // without fetching user info.
        viewModelScope.launch {
            val result = loginRepository.bindPhoneNumber(token, phoneNumber, code)
            when (result) {
                is Result.Success -> {
                    _loginResult.value = LoginResult(
                        success = LoggedInUserView(
                            displayName = result.data.displayName,
                            userId = result.data.userId
                        )
                    )
                    _needSetPassword.value = false
                }
                is Result.Error -> {
                    _loginResult.value = LoginResult(
                        error = R.string.login_failed,
                        errorMessage = result.exception.message
                    )
                }
            }
        }
    }

    // QQ登录（带预检查）
    fun qqLogin(accessToken: String, openId: String) {
        // Mirrors wechatLogin, except that a NeedBindPhone result carries only a token.
        viewModelScope.launch {
            Log.d("LoginViewModel", "开始QQ登录流程(含预检查)")
            try {
                val result = loginRepository.qqLogin(accessToken, openId)
                when (result) {
                    is QQLoginResult.Success -> {
                        _loginResult.value =
                            LoginResult(
                                success = LoggedInUserView(
                                    displayName = result.user.displayName,
                                    userId = result.user.userId
                                )
                            )
                        // 登录成功后重置需要设置密码的标志
                        _needSetPassword.value = false
                    }
                    is QQLoginResult.NeedBindPhone -> {
                        // The UI is expected to answer with qqBindPhone using this token, then
                        // call clearNeedBindPhoneQQ.
                        _needBindPhoneQQ.value = result.token
                    }
                    is QQLoginResult.Error -> {
                        _loginResult.value = LoginResult(
                            error = R.string.login_failed,
                            errorMessage = result.exception.message
                        )
                    }
                }
            } catch (e: Exception) {
                Log.e("LoginViewModel", "QQ登录异常", e)
                _loginResult.value = LoginResult(
                    error = R.string.login_failed
                )
            }
        }
    }

    // QQ绑定手机号
    fun qqBindPhone(token: String, phoneNumber: String, code: String) {
        // Identical to wechatBindPhone; the token decides which pending login is completed.
        viewModelScope.launch {
            val result = loginRepository.bindPhoneNumber(token, phoneNumber, code)
            when (result) {
                is Result.Success -> {
                    _loginResult.value = LoginResult(
                        success = LoggedInUserView(
                            displayName = result.data.displayName,
                            userId = result.data.userId
                        )
                    )
                    _needSetPassword.value = false
                }
                is Result.Error -> {
                    _loginResult.value = LoginResult(
                        error = R.string.login_failed,
                        errorMessage = result.exception.message
                    )
                }
            }
        }
    }

    // 清除微信绑定手机号的状态
    fun clearNeedBindPhoneWechat() {
        // Resetting to null keeps a re-attached observer from seeing the old binding request
        // again.
        _needBindPhoneWechat.value = null
    }

    // 清除QQ绑定手机号的状态
    fun clearNeedBindPhoneQQ() {
        _needBindPhoneQQ.value = null
    }

    // 发送验证码
    fun sendVerification(phone: String) {
        // Publishes only true or false; the reason for a failure is logged but not exposed.
        viewModelScope.launch {
            Log.d("LoginViewModel", "开始发送验证码")
            Log.d("LoginViewModel", "手机号: $phone")
            val result = loginRepository.sendVerification(phone)
            if (result is Result.Success) {
                Log.d("LoginViewModel", "验证码发送成功")
                _sendVerificationResult.value = true
            } else {
                Log.e("LoginViewModel", "验证码发送失败: $result")
                _sendVerificationResult.value = false
            }
        }
    }

    // 设置密码
    fun setPassword(password: String) {
        // The raw repository result is published first, so observers can show an error even though
        // only the success path updates other state.
        viewModelScope.launch {
            Log.d("LoginViewModel", "开始设置密码...")
            val result = loginRepository.setPassword(password)
            _setPasswordResult.value = result

            if (result is Result.Success) {
                Log.d("LoginViewModel", "密码设置成功，更新本地状态")
                // Cleared at once rather than rechecked, since the server has just accepted a
                // password.
                _needSetPassword.value = false

                // 更新本地缓存的用户信息
                val user = loginRepository.user
                user?.let {
                    // Refetches with the stored token so the cached isSetPwd matches the server;
                    // if no user is stored or the fetch returns null, currentUserInfo keeps its
                    // old value.
                    val userInfo = loginRepository.getUserInfo(it.token)
                    userInfo?.let { newUserInfo ->
                        Log.d(
                            "LoginViewModel",
                            "更新用户信息: userId=${newUserInfo.uuid}, isSetPwd=${newUserInfo.isSetPwd}"
                        )
                        // postValue applies asynchronously, so this update can reach observers
                        // after needSetPassword has already changed.
                        _currentUserInfo.postValue(newUserInfo)
                    }

                }
            } else {
                Log.e("LoginViewModel", "密码设置失败: $result")
            }
        }
    }

    // 检查是否需要设置密码
    fun checkNeedSetPassword(userInfo: UserInfo) {
        // Only an isSetPwd of exactly 0 asks for a password; any other value, such as 1, counts as
        // set.
        val needSet = userInfo.isSetPwd == 0
        Log.d(
            "LoginViewModel",
            "检查是否需要设置密码: userId=${userInfo.uuid}, isSetPwd=${userInfo.isSetPwd}, needSet=$needSet"
        )
        _needSetPassword.value = needSet
    }

    // 设置自动登录
    fun setAutoLogin(isChecked: Boolean) {
        // Read by the next login call; it does not trigger a login by itself.
        _autoLoginStatus.value = isChecked;
    }

    // 获取用户信息并检查是否需要设置密码
    private suspend fun getUserInfoForPasswordCheck() {
        // Every failure inside is caught and logged, leaving needSetPassword at its previous
        // value.
        try {
            val user = loginRepository.user
            // With no logged-in user nothing is fetched and no flag is changed.
            if (user != null) {
                // 缓存的用户信息已设置密码时直接使用，不请求服务器
                val cachedUserInfo = _currentUserInfo.value
                // The cache is trusted only when it already says the password is set; a cached 0
                // is fetched again so a password set on another device is noticed.
                if (cachedUserInfo != null && cachedUserInfo.isSetPwd == 1) {
                    checkNeedSetPassword(cachedUserInfo)
                    return
                }
                
                // 否则从服务器获取
                val userInfo = loginRepository.getUserInfo(user.token)
                if (userInfo != null) {
                    // currentUserInfo is posted asynchronously, while checkNeedSetPassword sets
                    // needSetPassword at once, so the flag can reach observers first.
                    _currentUserInfo.postValue(userInfo)
                    checkNeedSetPassword(userInfo)
                } else {
                    // 服务器返回 null，使用本地构建的用户信息
                    val localUserInfo = UserInfo(
                        user.userId,
                        user.displayName,
                        0,
                        0,
                        0,
                        false,
                        user.displayName,
                        null,
                        "",
                        0,
                        0,
                        "",
                        0L,
                        "",
                        0,
                        ghostAvatarId = 0
                    )
                    // Cached so later calls reuse it; because its isSetPwd is not known to be 1,
                    // the next check still tries the server.
                    _currentUserInfo.postValue(localUserInfo)
                    checkNeedSetPassword(localUserInfo)
                }
            }
        } catch (e: Exception) {
            Log.e("LoginViewModel", "获取用户信息失败", e)
        }
    }
}
