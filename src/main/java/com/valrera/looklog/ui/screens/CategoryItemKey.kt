package com.valrera.looklog.ui.screens

// 列表项的 key 直接使用分类名
internal val CategoryItemKey: (index: Int, item: String) -> Any = { _, item -> item }
