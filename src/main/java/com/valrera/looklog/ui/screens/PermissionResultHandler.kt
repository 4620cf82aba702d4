/*
 * Logs whether every requested permission was granted; an empty result map counts as all granted,
 * since all() is then true.
 */
package com.valrera.looklog.ui.screens

import android.util.Log

/**
 * 处理权限请求结果回调。
 */
internal val PermissionResultHandler: (Map<String, Boolean>) -> Unit = { permissions ->
    val allGranted = permissions.entries.all { it.value }
    if (allGranted) {
        Log.d("Permissions", "所有权限已授予")
    } else {
        Log.d("Permissions", "部分权限未授予: $permissions")
    }
}
