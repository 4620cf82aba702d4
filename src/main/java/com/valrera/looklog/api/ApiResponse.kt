package com.valrera.looklog.api

/**
 * API响应数据类
 * 用于解析服务器返回的JSON数据
 */
data class ApiResponse(
    val success: Boolean,
    val message: String? = null,
    val userId: String? = null,
    val email: String? = null
)
