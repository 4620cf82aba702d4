/*
 * Shows a long toast announcing a successful data import and asking for an app restart.
 */
package com.valrera.looklog.ui.screens

import android.content.Context
import android.widget.Toast

fun showImportSuccessToast(context: Context) {
    Toast.makeText(context, "数据导入成功，包含所有衣物、搭配和时间线数据！请重启应用使更改生效。", Toast.LENGTH_LONG).show()
}
