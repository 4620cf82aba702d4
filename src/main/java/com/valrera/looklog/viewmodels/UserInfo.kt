package com.valrera.looklog.viewmodels

/**
 * The signed-in account; email may be absent when the server sent none.
 */
data class UserInfo(
    val userId: String,
    val email: String?
)
