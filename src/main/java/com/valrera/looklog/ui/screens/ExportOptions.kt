package com.valrera.looklog.ui.screens

// 导出选项数据类
internal data class ExportOptions(
    var showPrice: Boolean = true,
    var showWearCount: Boolean = true,
    var showNotes: Boolean = false,
    var showBrand: Boolean = true,
    var showCategory: Boolean = false
)
