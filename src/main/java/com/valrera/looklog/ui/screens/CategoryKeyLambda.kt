/*
 * Keys each category row by its name, ignoring the index.
 */
package com.valrera.looklog.ui.screens

/**
 * 分类列表项的键：直接使用分类名
 */
internal object CategoryKeyLambda : (Int, String) -> String {
    override fun invoke(index: Int, category: String): String = category
}
