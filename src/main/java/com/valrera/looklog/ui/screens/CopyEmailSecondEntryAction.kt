/*
 * Click callback for the second entry point that copies the same fixed email text to the clipboard
 * and shows the same short toast, holding no state between clicks.
 */
package com.valrera.looklog.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

/** 与 [CopyEmailAction] 相同逻辑，用于联系对话框中的第二处入口。 */
class CopyEmailSecondEntryAction(
    private val clipboardManager: ClipboardManager,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        copyToClipboard()
    }

    private fun copyToClipboard() {
        val clip = ClipData.newPlainText("邮箱地址", "contact@mail.example")
        clipboardManager.setPrimaryClip(clip)
        Toast.makeText(context, "邮箱地址已复制", Toast.LENGTH_SHORT).show()
    }
}
