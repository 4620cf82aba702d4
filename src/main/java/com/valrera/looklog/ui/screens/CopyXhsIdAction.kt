/*
 * Click callback that puts the fixed ID text on the system clipboard under its label and shows a
 * short confirmation toast; it holds no state, so each click repeats the copy.
 */
package com.valrera.looklog.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

/**
 * 联系对话框中「复制小红书ID」的点击回调：写入剪贴板并提示。
 */
class CopyXhsIdAction(
    private val clipboardManager: ClipboardManager,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        copyToClipboard()
    }

    private fun copyToClipboard() {
        val clip = ClipData.newPlainText("小红书ID", "示例用户小号")
        clipboardManager.setPrimaryClip(clip)
        Toast.makeText(context, "小红书ID已复制", Toast.LENGTH_SHORT).show()
    }
}
