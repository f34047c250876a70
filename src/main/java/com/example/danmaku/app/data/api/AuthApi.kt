/*
 * Declares the Retrofit endpoints for accounts, check-ins, points, QQ and WeChat login and
 * binding, file upload and AI clone data. Retrofit generates the implementation, and each suspend
 * method makes one HTTP call and returns the converted response body. A method throws on a non-2xx
 * status or a transport error. Calls that act on the signed-in user take the Authorization header
 * value from the caller every time, so the interface holds no session state. Registration, login,
 * verification, QQ/WeChat login, upload and share-code lookup send no token.
 */
package com.example.danmaku.app.data.api

import com.example.danmaku.app.data.model.AddPointLogResponse
import com.example.danmaku.app.data.model.BindPhoneNumberRequest
import com.example.danmaku.app.data.model.BindPhoneNumberResponse
import com.example.danmaku.app.data.model.BindQQRequest
import com.example.danmaku.app.data.model.BindQQResponse
import com.example.danmaku.app.data.model.BindWechatRequest
import com.example.danmaku.app.data.model.BindWechatResponse
import com.example.danmaku.app.data.model.CheckinMonthRequest
import com.example.danmaku.app.data.model.CheckinMonthResponse
import com.example.danmaku.app.data.model.CheckinResponse
import com.example.danmaku.app.data.model.DeleteUserResponse
import com.example.danmaku.app.data.model.GetAiCloneByShareCodeRequest
import com.example.danmaku.app.data.model.GetAiCloneByShareCodeResponse
import com.example.danmaku.app.data.model.GetUserAiCloneResponse
import com.example.danmaku.app.data.model.LoggedInUser
import com.example.danmaku.app.data.model.LoginRequest
import com.example.danmaku.app.data.model.LoginVerificationRequest
import com.example.danmaku.app.data.model.LogoutResponse
import com.example.danmaku.app.data.model.PointLogRequest
import com.example.danmaku.app.data.model.QQLoginApiResult
import com.example.danmaku.app.data.model.QQLoginRequest
import com.example.danmaku.app.data.model.RegisterRequest
import com.example.danmaku.app.data.model.RegisterResponse
import com.example.danmaku.app.data.model.ResetPasswordRequest
import com.example.danmaku.app.data.model.ResetPasswordResponse
import com.example.danmaku.app.data.model.SetPasswordRequest
import com.example.danmaku.app.data.model.SetPasswordResponse
import com.example.danmaku.app.data.model.UploadResult
import com.example.danmaku.app.data.model.UpsertAiCloneRequest
import com.example.danmaku.app.data.model.UpsertAiCloneResponse
import com.example.danmaku.app.data.model.UserInfoApi
import com.example.danmaku.app.data.model.WeChatLoginApiResult
import com.example.danmaku.app.data.model.WeChatLoginRequest
import java.security.NoSuchAlgorithmException
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface AuthApi {
    @Throws(NoSuchAlgorithmException::class) // 声明异常
    @POST("auth/register/")
    suspend fun register(@Body request: RegisterRequest): RegisterResponse

    @Throws(NoSuchAlgorithmException::class) // 声明异常
    @POST("auth/login/")
    suspend fun login(@Body loginRequest: LoginRequest): LoggedInUser

    /**
     * The leading slash makes Retrofit resolve this path against the host root, dropping any path
     * segment of the base URL, unlike the relative paths elsewhere. The phone String is the entire
     * body with no wrapper object, and the converter decides how it is encoded.
     */
    @POST("/auth/send_verification_code/")
    suspend fun sendVerification(@Body phone: String): Boolean

    @POST("auth/login_reg_by_phone/")
    suspend fun loginRegister(@Body loginVerificationRequest: LoginVerificationRequest): LoggedInUser

    @Throws(NoSuchAlgorithmException::class) // 声明异常
    @POST("auth/reset_password/")
    suspend fun resetPassword(@Body request: ResetPasswordRequest): ResetPasswordResponse

    /**
     * This query uses POST and sends its parameters in the request body rather than the query
     * string.
     */
    @POST("trans/checkins_month/")
    suspend fun getCheckinsMonth(
        @Header("Authorization") token: String,
        @Body request: CheckinMonthRequest
    ): CheckinMonthResponse

    /**
     * This call has no body parameter, so the token header is the only input sent.
     */
    @POST("trans/daily_check_in/")
    suspend fun dailyCheckIn(
        @Header("Authorization") token: String,
    ): CheckinResponse

    @POST("auth/add_point_log/")
    suspend fun addPointLog(
        @Header("Authorization") token: String,
        @Body request: PointLogRequest
    ): AddPointLogResponse

    // 退出登录接口
    @POST("auth/add_logout_log/")
    suspend fun logout(
        @Header("Authorization") token: String // 需传入当前用户的登录 Token
    ): LogoutResponse

    /**
     * This is the only GET in the interface; every other endpoint is a POST.
     */
    @GET("auth/info/")
    suspend fun getUserInfo(
        @Header("Authorization") token: String // 传入当前用户的登录 Token
    ): UserInfoApi // 接口返回的用户信息模型

    @Multipart
    @POST("/dialogue/app_upload_files/")
    suspend fun uploadUserDanmakuFile(
        @Part file: MultipartBody.Part, // 多部分文件类型，@Part标记文件部分
        @Part("up_filename") filename: RequestBody // 自定义文件名，@Part(name)指定字段名
    ): UploadResult


    @POST("auth/set_password/")
    suspend fun setPassword(
        @Header("Authorization") token: String, // 注意与登录 Token 格式一致
        @Body request: SetPasswordRequest
    ): SetPasswordResponse

    /**
     * Only the token is sent; no body or confirmation field goes with the deletion.
     */
    @POST("auth/del_user/")
    suspend fun deleteUser(@Header("Authorization") token: String): DeleteUserResponse

    // 绑定手机号
    @POST("auth/bind_phone_number/")
    suspend fun bindPhoneNumber(
        @Header("Authorization") token: String,
        @Body request: BindPhoneNumberRequest
    ): BindPhoneNumberResponse

    /**
     * This call is sent without a token, unlike bindQQ below, which attaches QQ to the account
     * identified by the caller's token.
     */
    @POST("qqchat/app_qq_login/")
    suspend fun qqLogin(@Body qqLoginRequest: QQLoginRequest): QQLoginApiResult

    @POST("qqchat/app_bind_qq/")
    suspend fun bindQQ(
        @Header("Authorization") token: String, // 携带当前用户的登录Token
        @Body request: BindQQRequest
    ): BindQQResponse

    // 微信登录接口
    @POST("wxchat/wechat_login/")
    suspend fun wechatLogin(@Body wechatLoginRequest: WeChatLoginRequest): WeChatLoginApiResult

    // 微信绑定接口
    @POST("wxchat/app_bind_wechat/")
    suspend fun bindWechat(
        @Header("Authorization") token: String,
        @Body request: BindWechatRequest
    ): BindWechatResponse

    /**
     * This call and the next one act on the clone of the token's user. getAiCloneByShareCode below
     * takes no token, so a share code alone is enough to fetch a clone.
     */
    @POST("auth/upsert_user_aiclone/")
    suspend fun upsertUserAiClone(
        @Header("Authorization") token: String,
        @Body request: UpsertAiCloneRequest
    ): UpsertAiCloneResponse

    @POST("auth/get_user_aiclone/")
    suspend fun getUserAiClone(
        @Header("Authorization") token: String
    ): GetUserAiCloneResponse

    @POST("auth/get_aiclone_by_share_code/")
    suspend fun getAiCloneByShareCode(
        @Body request: GetAiCloneByShareCodeRequest
    ): GetAiCloneByShareCodeResponse

}
