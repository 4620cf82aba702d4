/*
 * Click callback for the second entry point that copies the same ID text and label as the first
 * one, replacing the current clipboard clip and showing the same toast.
 */
package com.valrera.looklog.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

/** 与 [CopyXhsIdAction] 相同逻辑，用于联系对话框中的第二处入口。 */
class CopyXhsIdSecondEntryAction(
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
