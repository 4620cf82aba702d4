/*
 * Sends login, registration and password-reset requests to the server as JSON POSTs and turns each
 * result into an ApiResponse. The three public calls only build the body, and the private post
 * does all the I/O. post writes the body, reads the reply stream, and parses it. Exceptions raised
 * inside the request are caught and returned as success = false, with a message saying whether
 * parsing or the network failed.
 */
package com.valrera.looklog.api

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 简单的API服务实现
 * 不使用Retrofit和Gson，直接使用HttpURLConnection
 */
class SimpleApiService(private val baseUrl: String) {

    /**
     * 发送重置密码请求
     */
    suspend fun resetPassword(email: String): ApiResponse = post("reset-password", JSONObject().put("email", email))

    suspend fun login(email: String, password: String): ApiResponse =
        post("login", JSONObject().put("email", email).put("password", password))

    suspend fun register(email: String, password: String): ApiResponse =
        post("register", JSONObject().put("email", email).put("password", password))

    /**
     * Runs on the IO dispatcher so the blocking connection calls stay off the caller's thread. The
     * target is baseUrl, a slash, then path, so path "login" ends the URL with "/login".
     */
    private suspend fun post(path: String, json: JSONObject): ApiResponse = withContext(Dispatchers.IO) {
        // Declared outside the try so that finally can disconnect it even when a later step
        // throws.
        var connection: HttpURLConnection? = null
        return@withContext try {
            // 创建URL连接
            val url = URL("$baseUrl/$path")
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "application/json")
            connection.doOutput = true
            connection.doInput = true
            
            // 写入请求数据
            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(json.toString())
            }
            
            // 读取响应
            val responseCode = connection.responseCode
            // For status 400 and above the body comes from errorStream, so a server's error JSON
            // is still parsed for success and message.
            val responseStream = if (responseCode >= 400) {
                connection.errorStream
            } else {
                connection.inputStream
            }
            val responseBody = responseStream.bufferedReader().use { it.readText() }
            
            // 解析响应
            try {
                // optString gives an empty string for a missing key. userId and email turn that
                // into null, but message keeps the empty string.
                val jsonResponse = JSONObject(responseBody)
                // A missing "success" key counts as failure.
                ApiResponse(
                    success = jsonResponse.optBoolean("success", false),
                    message = jsonResponse.optString("message"),
                    userId = jsonResponse.optString("userId").ifEmpty { null },
                    email = jsonResponse.optString("email").ifEmpty { null }
                )
            } catch (e: Exception) {
                // JSON解析失败
                ApiResponse(
                    success = false,
                    message = "解析响应失败: ${e.message}"
                )
            }
        } catch (e: Exception) {
            // 网络错误或其他异常
            ApiResponse(
                success = false,
                message = "网络请求失败: ${e.message}"
            )
        } finally {
            connection?.disconnect()
        }
    }
}
