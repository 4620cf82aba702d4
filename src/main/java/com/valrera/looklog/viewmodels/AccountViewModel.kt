/*
 * Keeps the signed-in account in SharedPreferences and mirrors it into Compose state. login and
 * register pass the server response through signIn, and logout clears the file. currentUser starts
 * from whatever the prefs hold, so a restart stays signed in.
 */
package com.valrera.looklog.viewmodels

import android.app.Application
import android.content.Context
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import com.valrera.looklog.api.ApiResponse
import com.valrera.looklog.api.SimpleApiService

/**
 * 账号：登录、注册、退出和找回密码。登录后的账号保存在 account_prefs（userId、email），
 * MembershipViewModel.getUserId() 由此改用账号ID。
 */
class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("account_prefs", Context.MODE_PRIVATE)
    /**
     * The server base URL comes from the looklog.server.url system property, with a fixed
     * fallback.
     */
    private val api = SimpleApiService(System.getProperty("looklog.server.url") ?: "http://203.0.113.10:3000")

    private val _currentUser = mutableStateOf(prefs.getString("userId", null)?.let { UserInfo(it, prefs.getString("email", null)) })
    val currentUser: State<UserInfo?> = _currentUser

    /**
     * Emails are trimmed before sending; passwords are sent as typed.
     */
    suspend fun login(email: String, password: String): ApiResponse = signIn(api.login(email.trim(), password))

    suspend fun register(email: String, password: String): ApiResponse = signIn(api.register(email.trim(), password))

    suspend fun resetPassword(email: String): ApiResponse = api.resetPassword(email.trim())

    fun logout() {
        // clear() removes every key in account_prefs, not only userId and email.
        prefs.edit().clear().apply()
        _currentUser.value = null
    }

    private fun signIn(response: ApiResponse): ApiResponse {
        val userId = response.userId
        // A failed response, or a success without a userId, leaves the stored account unchanged
        // and is still returned to the caller.
        if (response.success && userId != null) {
            prefs.edit().putString("userId", userId).putString("email", response.email).apply()
            _currentUser.value = UserInfo(userId, response.email)
        }
        return response
    }
}
