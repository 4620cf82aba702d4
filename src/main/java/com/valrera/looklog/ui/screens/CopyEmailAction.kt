/*
 * Click callback that puts a fixed plain-text email clip on the system clipboard and shows a short
 * toast; being a no-argument function, it can be passed directly as onClick.
 */
package com.valrera.looklog.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

/**
 * 联系对话框中「复制邮箱地址」的点击回调：写入剪贴板并提示。
 */
class CopyEmailAction(
    private val clipboardManager: ClipboardManager,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        copyToClipboard()
    }

    private fun copyToClipboard() {
        // setPrimaryClip replaces whatever the clipboard held before, so repeated clicks just copy
        // the same text again.
        val clip = ClipData.newPlainText("邮箱地址", "contact@mail.example")
        clipboardManager.setPrimaryClip(clip)
        Toast.makeText(context, "邮箱地址已复制", Toast.LENGTH_SHORT).show()
    }
}
