/*
 * Acts as a callback that takes a success flag and shows a short toast, picking one of two fixed
 * messages by that flag.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import android.widget.Toast

internal class DetailImagePickerCallback(
    private val context: Context,
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        Toast.makeText(context, if (success) "已添加细节图" else "添加细节图失败", Toast.LENGTH_SHORT).show()
    }
}
