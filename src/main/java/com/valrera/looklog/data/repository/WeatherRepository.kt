package com.valrera.looklog.data.repository

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * 天气摘要：GET {服务器}/weather?location=...，返回 JSON {"summary": "..."}。
 * 服务器地址与会员服务相同，可用系统属性 looklog.server.url 指向其他服务器。
 */
class WeatherRepository(
    private val baseUrl: String = System.getProperty("looklog.server.url") ?: "http://203.0.113.10:3000"
) {
    private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()

    fun fetchCurrentWeatherSummary(location: String): Result<String> = runCatching {
        val url = "$baseUrl/weather".toHttpUrl().newBuilder().addQueryParameter("location", location).build()
        client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            val body = response.body?.string().orEmpty()
            check(response.isSuccessful) { "天气服务错误: ${response.code}" }
            JSONObject(body).optString("summary").ifBlank { error("天气服务未返回天气摘要") }
        }
    }
}
